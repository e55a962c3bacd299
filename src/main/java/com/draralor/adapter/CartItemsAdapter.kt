/*
 * Shows cart items in a RecyclerView, backed by the mutable itemList that the adapter edits in
 * place. Each row shows name, supplier, part number and quantity, and has a remove button that
 * asks for confirmation. A confirmed removal drops the item from the list, refreshes the view and
 * passes the item's id to CartActivity. The context is cast to CartActivity both there and when
 * the last position is bound, so the adapter only works inside that activity.
 */
package com.draralor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.draralor.R
import com.draralor.activity.CartActivity
import com.draralor.model.Item

class CartItemsAdapter(val context: Context, var itemList: MutableList<Item>) : RecyclerView.Adapter<CartItemsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_cart_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * With 5 items, binding position 4 triggers the request below; it can run again whenever that
     * row is rebound.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(itemList[position], position)

        //After binding the last item, ask the activity for cart items
        if(position == itemList.size - 1) {
            (context as CartActivity).getCartItems()
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var pos: Int = 0
        private var current: Item? = null

        /**
         * A null item leaves the recycled row's old text and click listener in place.
         */
        fun setData(current: Item?, position: Int) {
            if (current != null) {
                itemView.findViewById<TextView>(R.id.tvName).text = current.item
                itemView.findViewById<TextView>(R.id.tvSupplier).text = current.supplier
                itemView.findViewById<TextView>(R.id.tvPartNumber).text = current.partNumber
                // A quantity of 3 is shown as "3x".
                itemView.findViewById<TextView>(R.id.tvQuantity).text = "${current.quantity}x"

                itemView.findViewById<ImageButton>(R.id.btnRemoveFromCart).setOnClickListener(View.OnClickListener {
                    val builder = MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                    builder.setMessage("Are you sure you want to remove this item from your order list?")
                    builder.setCancelable(true)
                    // The click handler removes by the position captured at bind time, not by the
                    // item's id.
                    builder.setPositiveButton(
                        "Yes"
                    ) { dialog, which ->
                        itemList.removeAt(position)
                        // A full refresh rebinds every row, which gives each listener its shifted
                        // position after the removal.
                        notifyDataSetChanged()

                        (context as CartActivity).removeItemFromCart(current.id)
                    }
                    builder.setNegativeButton(
                        "No"
                    ) { dialog, which -> dialog.cancel() }

                    val alertDialog = builder.create()
                    alertDialog.show()
                })
            }

            pos = position
            this.current = current
        }
    }
}
