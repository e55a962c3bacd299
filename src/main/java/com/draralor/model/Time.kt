/*
 * Holds one time entry that Gson reads from JSON: id starts at 0 and time empty until filled.
 */
package com.draralor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Time : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("time")
    @Expose
    var time: String = ""
}
