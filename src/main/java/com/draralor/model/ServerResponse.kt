/*
 * Common reply envelope; Gson fills data as generic maps or lists, since it is typed Any.
 */
package com.draralor.model

import com.google.gson.annotations.SerializedName

data class ServerResponse(
        @SerializedName("code") val code: Int,
        @SerializedName("data") val data: Any,
        @SerializedName("message") val message: String
)
