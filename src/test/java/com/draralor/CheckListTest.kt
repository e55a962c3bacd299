package com.draralor

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draralor.activity.CheckListActivity
import com.draralor.activity.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J12: the checklist. */
class CheckListTest : Jobs() {
    private fun todos() = ((api.getMyTodos().blockingGet().data as Map<*, *>)["data"] as List<*>)
        .map { (it as Map<*, *>)["description"].toString() + if (it["done"] == true) " (done)" else "" }

    private fun shown(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        val row = row(list, it)
        // A row counts as done when its mark-incomplete button is visible, which matches the
        // backend's done flag.
        row.findViewById<TextView>(R.id.tvDescription).text.toString() +
            if (row.findViewById<View>(R.id.btnMarkInComplete).visibility == View.VISIBLE) " (done)" else ""
    }

    private fun open(main: MainActivity): CheckListActivity {
        tap(main.btnChecklist)
        return next(main)
    }

    @Test
    fun checklistKeepsTodosWithTheBackend() {
        val checklist = open(signIn<MainActivity>("todo@shop.io"))
        val field = checklist.findViewById<EditText>(R.id.etTodo)
        val list = checklist.findViewById<RecyclerView>(R.id.rvCarList)
        tap(checklist.findViewById(R.id.btnAddItem))
        // Adding with an empty field is refused before any call, and the field's error is set
        // instead.
        assertEquals("Required", field.error)
        listOf("Call Ann", "Order paper", "Sweep").forEach {
            field.setText(it)
            tap(checklist.findViewById(R.id.btnAddItem))
        }
        assertEquals(listOf("Call Ann", "Order paper", "Sweep"), todos())
        // Row 0 is marked done, and row 1 is marked and then unmarked, so only Call Ann ends done,
        // both on screen and on the backend.
        tap(row(list, 0).findViewById(R.id.btnMarkComplete))
        tap(row(list, 1).findViewById(R.id.btnMarkComplete))
        tap(row(list, 1).findViewById(R.id.btnMarkInComplete))
        val done = row(list, 0).findViewById<View>(R.id.rootLayout).background
        assertEquals(R.drawable.completed_todo_background, shadowOf(done).createdFromResId)
        assertEquals(listOf("Call Ann (done)", "Order paper", "Sweep"), shown(list))
        assertEquals(shown(list), todos())
        tap(row(list, 2).findViewById(R.id.btnDelete))
        // Declining the dialog leaves Sweep in place; the second tap then confirms the delete.
        answer(false)
        tap(row(list, 2).findViewById(R.id.btnDelete))
        answer(true)
        assertEquals(listOf("Call Ann (done)", "Order paper"), todos())
        tap(checklist.findViewById(R.id.btnClearCompleted))
        assertEquals(listOf("Order paper"), shown(list))
        assertEquals(listOf("Order paper"), todos())
        api.addTodo("Count stock").blockingGet()
        pull(checklist.findViewById(R.id.swipToRefresh))
        assertEquals(listOf("Order paper", "Count stock"), shown(list))
        // A fresh screen must load the same list from the backend.
        val reopened = open<CheckListActivity>(Intent(app, CheckListActivity::class.java))
        assertEquals(todos(), shown(reopened.findViewById(R.id.rvCarList)))
    }

    @Test
    fun refreshBeforeTheAddReplyKeepsEachRowsId() {
        val checklist = open(signIn<MainActivity>("crossed@shop.io"))
        api.addTodo("Call Ann").blockingGet()
        // The held replies run newest first, so the refresh lands before the add's reply, and row
        // 0 must still delete Call Ann by its own id, leaving only Sweep.
        crossed {
            checklist.findViewById<EditText>(R.id.etTodo).setText("Sweep")
            tap(checklist.findViewById(R.id.btnAddItem))
            pull(checklist.findViewById(R.id.swipToRefresh))
        }
        tap(row(checklist.findViewById(R.id.rvCarList), 0).findViewById(R.id.btnDelete))
        answer(true)
        assertEquals(listOf("Sweep"), todos())
    }

    @Test
    fun failedTodoCallShowsMessage() {
        val checklist = open(signIn<MainActivity>("lost@shop.io"))
        val field = checklist.findViewById<EditText>(R.id.etTodo)
        field.setText("Gone soon")
        tap(checklist.findViewById(R.id.btnAddItem))
        val todo = ((api.getMyTodos().blockingGet().data as Map<*, *>)["data"] as List<*>).single() as Map<*, *>
        api.removeTodo((todo["id"] as Double).toInt()).blockingAwait()
        tap(row(checklist.findViewById(R.id.rvCarList), 0).findViewById(R.id.btnMarkComplete))
        assertEquals(app.getString(R.string.error_server_connection), toast)
        assertTrue(todos().isEmpty())
    }
}
