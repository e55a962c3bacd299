/*
 * Inventory item mapped from JSON by Gson, each field named by its @SerializedName key. Being
 * Serializable, it can be put in an Intent or Bundle.
 */
package com.draralor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Item : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("part_number")
    @Expose
    var partNumber: String = ""

    @SerializedName("supplier")
    @Expose
    var supplier: String = ""

    @SerializedName("item")
    @Expose
    var item: String = ""

    @SerializedName("quantity")
    @Expose
    var quantity: Int = 0

    /**
     * Stays false when the JSON has no in_cart key.
     */
    @SerializedName("in_cart")
    @Expose
    var inCart: Boolean = false
}
