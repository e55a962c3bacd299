/*
 * Shows a mutable list of Time entries as rows, each with its time text and a delete button. A
 * delete first asks for confirmation. On Yes it removes the entry from the adapter's list, redraws
 * the whole list, and then passes the entry's id to deleteTime on the context cast to
 * SettingsActivity.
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
import com.draralor.activity.SettingsActivity
import com.draralor.model.Time

class TimesAdapter(
    private val context: Context,
    private var timeList: MutableList<Time>) : RecyclerView.Adapter<TimesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_time_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(timeList[position], position)
    }

    override fun getItemCount(): Int {
        return timeList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var current: Time? = null
        private var pos: Int = 0

        /**
         * A null entry skips binding, so the recycled row keeps its earlier text and delete
         * listener.
         */
        fun setData(current: Time?, position: Int) {
            current?.let {
                itemView.findViewById<TextView>(R.id.tvTime).text = current.time

                itemView.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                    val builder = MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                    builder.setMessage("Are you sure you want to delete this time?")
                    builder.setCancelable(true)

                    // This removes by the position captured at bind time, and the list is changed
                    // and redrawn before the activity hears of it. The cast throws
                    // ClassCastException if the adapter was built with any context other than a
                    // SettingsActivity.
                    builder.setPositiveButton("Yes") { _, _ ->
                        timeList.removeAt(position)
                        notifyDataSetChanged()
                        (context as SettingsActivity).deleteTime(current.id)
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
}
