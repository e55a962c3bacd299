/*
 * Account record mapped from JSON by Gson; automaticOrder mirrors the automatic_order flag, which
 * updateAutomaticOrder sends as an Int.
 */
package com.draralor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class User : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("email")
    @Expose
    var email: String = ""

    @SerializedName("automatic_order")
    @Expose
    var automaticOrder: Boolean = false
}
