/*
 * Room entity stored in the effects table. Rows are keyed by name, not by id, so two effects
 * cannot share a name while ids may repeat.
 */
package com.fenriro.sdk.arcloud.data.source.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.File

@Entity(tableName = "effects")
data class ArEffect(
    var id: Int = 0,
    @PrimaryKey var name: String = "",
    var uri : String = "",
    var preview: String? = null,
    var eTag : String? = null,
    var default: Boolean = false,
    var typeId: Int = 1001,
    var arType: String = "",
    var effectResource: File? = null,
    var previewPath: String? = null
)
