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
import com.draralor.activity.CheckListActivity
import com.draralor.model.Todo

class TodosAdapter(private val context: Context, private var todoList: MutableList<Todo>) :
    RecyclerView.Adapter<TodosAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies layout params.
        val v = LayoutInflater.from(context).inflate(R.layout.layout_todo_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(todoList[position], position)

    }

    override fun getItemCount(): Int {
        return todoList.size
    }

    /**
     * Both background helpers find rootLayout in the given row and choose the setter by API level:
     * setBackgroundDrawable below Jelly Bean, the background property from then on.
     */
    fun setCompletedTodoDrawableBackground(itemView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            itemView.findViewById<LinearLayout>(R.id.rootLayout)
                .setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.completed_todo_background))
        } else {
            itemView.findViewById<LinearLayout>(R.id.rootLayout)
                .background = ContextCompat.getDrawable(context, R.drawable.completed_todo_background)
        }
    }

    fun setDefaultDrawableBackground(itemView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            itemView.findViewById<LinearLayout>(R.id.rootLayout)
                .setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.todo_background))
        } else {
            itemView.findViewById<LinearLayout>(R.id.rootLayout)
                .background = ContextCompat.getDrawable(context, R.drawable.todo_background)
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var pos: Int = 0
        private var current: Todo? = null

        fun setData(current: Todo?, position: Int) {


            current?.let {
                itemView.findViewById<TextView>(R.id.tvDescription).text = current.description
                // Exactly one mark button stays visible. Rows are recycled, so each branch sets
                // both buttons and the background.
                if (current.done) {
                    itemView.findViewById<ImageButton>(R.id.btnMarkInComplete).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.btnMarkComplete).visibility = View.GONE
                    setCompletedTodoDrawableBackground(itemView)
                } else if (!current.done) {
                    itemView.findViewById<ImageButton>(R.id.btnMarkInComplete).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.btnMarkComplete).visibility = View.VISIBLE
                    setDefaultDrawableBackground(itemView)
                }

                itemView.findViewById<ImageButton>(R.id.btnMarkComplete).setOnClickListener {
                    current.done = true
                    itemView.findViewById<ImageButton>(R.id.btnMarkInComplete).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.btnMarkComplete).visibility = View.GONE
                    setCompletedTodoDrawableBackground(itemView)
                    (context as CheckListActivity).markTodoDone(current.id)

                }

                itemView.findViewById<ImageButton>(R.id.btnMarkInComplete).setOnClickListener {
                    current.done = false
                    itemView.findViewById<ImageButton>(R.id.btnMarkInComplete).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.btnMarkComplete).visibility = View.VISIBLE
                    setDefaultDrawableBackground(itemView)
                    (context as CheckListActivity).unMarkTodoDone(current.id)
                }

                itemView.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {


                    val builder = MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                    builder.setMessage("Are you sure you want to delete this todo?")
                    // Back press or an outside tap dismisses the dialog without deleting.
                    builder.setCancelable(true)
                    builder.setPositiveButton(
                        "Yes"
                    ) { _, _ ->
                        todoList.removeAt(position)
                        // Redraws every row after the removal, then the activity is told by id.
                        notifyDataSetChanged()
                        (context as CheckListActivity).removeTodo(current.id)
                    }
                    builder.setNegativeButton(
                        "No"
                    ) { dialog, _ ->
                        dialog.cancel()
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }

            }
            // The listeners use the captured current and position, not these fields.
            this.pos = position
            this.current = current
        }
    }

}
