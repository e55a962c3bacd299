/*
 * To-do entry mapped from JSON by Gson, holding an id, its text and a done flag; Serializable for
 * passing between screens.
 */
package com.draralor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Todo : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("done")
    @Expose
    var done: Boolean = false
}
