/*
 * Shows a mutable list of Item records as inventory rows in a RecyclerView, with name, supplier
 * and part number, and marks rows already in the cart with their own background and a quantity
 * label. The adapter owns the list. Each view holder's setData reads one item and wires its add
 * and remove buttons. Those buttons change the item or the list, then call addToCart or removeItem
 * on the host activity, but only when the context is a MainActivity or InventoryActivity. Binding
 * the row twenty places before the end asks that same activity to fetch more items, unless it is
 * in search mode.
 */
package com.draralor.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.draralor.R
import com.draralor.activity.InventoryActivity
import com.draralor.activity.MainActivity
import com.draralor.model.Item

class InventoryItemsAdapter(private val context: Context,
                            private var itemList: MutableList<Item>
) : RecyclerView.Adapter<InventoryItemsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_inventory_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(itemList[position], position)

        // Load the next page when the list nears its end
        if (position == itemList.size - 20) {
            if (context is MainActivity) {
                // No further page is requested while the activity's searchCase flag is set.
                if (!context.searchCase) {
                    context.getMyItems()
                }
            }
            else if (context is InventoryActivity) {
                if (!context.searchCase) {
                    context.getMyItems()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var current: Item? = null
        private var pos: Int = 0

        /**
         * Rows are recycled, so the text, background and both click listeners are set afresh on
         * each bind. A null item skips all of this, and the row keeps the text and listeners of
         * whatever it showed before.
         */
        fun setData(current: Item?, position: Int) {
            current?.let {
                itemView.findViewById<TextView>(R.id.tvName).text = it.item
                itemView.findViewById<TextView>(R.id.tvSupplier).text = it.supplier
                itemView.findViewById<TextView>(R.id.tvPartNumber).text = it.partNumber

                // Every bound item takes one branch or the other, so a recycled row never carries
                // over the cart styling or quantity label of its previous item.
                if (it.inCart) {
                    setInCartDrawableBackground(itemView)
                    itemView.findViewById<TextView>(R.id.tvQuantity).text = "${it.quantity}x"
                    itemView.findViewById<TextView>(R.id.tvQuantity).visibility = View.VISIBLE
                } else if (!it.inCart) {
                    setDefaultDrawableBackground(itemView)
                    itemView.findViewById<TextView>(R.id.tvQuantity).visibility = View.GONE
                }

                // ADD TO CART
                itemView.findViewById<ImageButton>(R.id.btnAddToCart).setOnClickListener {
                    current.inCart = true
                    current.quantity += 1
                    setInCartDrawableBackground(itemView)
                    itemView.findViewById<TextView>(R.id.tvQuantity).text = "${current.quantity}x"
                    itemView.findViewById<TextView>(R.id.tvQuantity).visibility = View.VISIBLE
                    if (context is MainActivity) {
                        context.addToCart(current.id)
                    }
                    else if (context is InventoryActivity) {
                        context.addToCart(current.id)
                    }
                }

                // REMOVE FROM INVENTORY
                itemView.findViewById<ImageButton>(R.id.btnRemove).setOnClickListener {
                    // Nothing changes until the user confirms, and only the Yes handler acts.
                    val builder = MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                    builder.setMessage("Are you sure you want to delete this item?")
                    builder.setCancelable(true)

                    builder.setPositiveButton("Yes") { _, _ ->
                        itemList.removeAt(position)
                        notifyDataSetChanged()
                        if (context is MainActivity) {
                            context.removeItem(current.id)
                        }
                        else if (context is InventoryActivity) {
                            context.removeItem(current.id)
                        }
                    }
                    builder.setNegativeButton("No") { dialog, _ ->
                        dialog.cancel()
                    }

                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }

            pos = position
            this.current = current
        }
    }

    private fun setInCartDrawableBackground(itemView: View) {
        // Below API 16 setBackgroundDrawable is used, because the background property setter is
        // only available from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            itemView.findViewById<LinearLayout>(R.id.rootLayout).setBackgroundDrawable(
                ContextCompat.getDrawable(
                context,
                R.drawable.item_added_background))
        }
        else {
            itemView.findViewById<LinearLayout>(R.id.rootLayout).background = ContextCompat.getDrawable(
                context,
                R.drawable.item_added_background)
        }
    }

    /**
     * Same version split as setInCartDrawableBackground, but with the drawable for rows not in the
     * cart.
     */
    private fun setDefaultDrawableBackground(itemView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            itemView.findViewById<LinearLayout>(R.id.rootLayout).setBackgroundDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.item_not_added_background))
        }
        else {
            itemView.findViewById<LinearLayout>(R.id.rootLayout).background = ContextCompat.getDrawable(
                context,
                R.drawable.item_not_added_background)
        }
    }
}
