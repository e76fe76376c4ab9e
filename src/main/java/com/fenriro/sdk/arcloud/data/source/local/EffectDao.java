/*
 * Room queries over the effects table. The list and LiveData reads return rows as stored, and Room
 * re-runs the LiveData queries when the table changes. Both inserts replace a row whose key
 * conflicts, so saving an effect again overwrites it.
 */
package com.fenriro.sdk.arcloud.data.source.local;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenriro.sdk.arcloud.data.source.model.ArEffect;

import java.util.List;

/** The stored AR effects, one row per effect name. */
@Dao
public interface EffectDao {

    @Query("SELECT * FROM effects")
    List<ArEffect> getEffects();

    @Query("SELECT * FROM effects")
    LiveData<List<ArEffect>> observeEffects();

    /**
     * Returns null when no row has this name; EffectsLocalDataSource turns that null into a
     * not-found error.
     */
    @Query("SELECT * FROM effects WHERE name = :name")
    ArEffect getEffectByName(String name);

    @Query("SELECT * FROM effects WHERE name = :name")
    LiveData<ArEffect> observeEffect(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveEffect(ArEffect effect);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveEffects(List<ArEffect> effects);

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    void deleteEffect(ArEffect effect);

    /** The effects that come from the assets. */
    @Query("DELETE FROM effects WHERE `default` = 1")
    void deleteInitialEffects();
}
