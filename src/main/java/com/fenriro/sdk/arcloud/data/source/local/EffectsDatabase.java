/*
 * Room database for the effects table, stored in a file named ar_effects.db. A converter lets
 * ArEffect keep File fields as path strings.
 */
package com.fenriro.sdk.arcloud.data.source.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.fenriro.sdk.arcloud.data.source.model.ArEffect;

import java.io.File;

/** The local store of AR effects (Room writes EffectsDatabase_Impl). */
@Database(entities = {ArEffect.class}, version = 1, exportSchema = false)
@TypeConverters(EffectsDatabase.FileConverter.class)
public abstract class EffectsDatabase extends RoomDatabase {

    public abstract EffectDao effectDao();

    public static EffectsDatabase buildDatabase(Context context) {
        // Each call opens a new instance over the same file. The schema stays at version 1, and
        // this builder is given no migrations.
        return Room.databaseBuilder(context, EffectsDatabase.class, "ar_effects.db").build();
    }

    /** Stores a file as its path. */
    public static class FileConverter {

        @TypeConverter
        public static String fromFile(File file) {
            // Null maps to null in both directions, so a missing file is stored as a null column.
            return file == null ? null : file.getPath();
        }

        @TypeConverter
        public static File toFile(String path) {
            return path == null ? null : new File(path);
        }
    }
}
