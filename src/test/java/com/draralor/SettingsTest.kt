/*
 * Covers the settings screen's automatic-order switch and its list of order times, checking each
 * step on screen and against the backend. Adding a time takes two dialogs in sequence: pickDay
 * opens the day dialog and confirms it, and then addTime takes the time picker that this leaves as
 * the latest dialog, sets the hour and minute, and confirms.
 */
package com.draralor

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draralor.activity.MainActivity
import com.draralor.activity.SettingsActivity
import com.draralor.app.Config
import com.google.android.material.chip.Chip
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_settings.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J13 automatic order and J14 order times. */
class SettingsTest : Jobs() {
    private fun automaticOrder() = (api.getUser().blockingGet().data as Map<*, *>)["automatic_order"]

    @Suppress("UNCHECKED_CAST")
    private fun times() = (api.getAutomaticOrderTimes().blockingGet().data as List<Map<String, Any>>).map { it["time"] }

    private fun shown(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tvTime).text.toString() }

    private fun settings(main: MainActivity): SettingsActivity {
        tap(main.btnSettings)
        return next(main)
    }

    private fun pickDay(settings: SettingsActivity, chip: Int?): Dialog {
        tap(settings.btnAddTime)
        val dialog = ShadowDialog.getLatestDialog()
        // A null chip confirms with no day chosen, which reaches the error path.
        if (chip != null) dialog.findViewById<Chip>(chip).isChecked = true
        tap(dialog.findViewById(R.id.btnOk))
        return dialog
    }

    private fun addTime(settings: SettingsActivity, chip: Int, hour: Int, minute: Int) {
        pickDay(settings, chip)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The picker is expected to use the 24-hour view that the shown times follow, such as
        // 17:30.
        assertTrue(shadowOf(picker).is24HourView)
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun automaticOrderSwitchShowsAndSendsTheFlag() {
        storeToken("auto@shop.io")
        // The flag reaches the backend first, so the switch must start checked from the loaded
        // user.
        api.updateAutomaticOrder(1).blockingAwait()
        // A launch with a stored token goes straight to main.
        val settings = settings(next(launch()))
        val switch = settings.switchAutomaticOrder as CompoundButton
        assertTrue(switch.isChecked)
        tap(switch)
        // Each tap must update both the backend user and Config.currentUser.
        assertEquals(false, automaticOrder())
        assertFalse(Config.currentUser.automaticOrder)
        tap(switch)
        assertEquals(true, automaticOrder())
        assertTrue(Config.currentUser.automaticOrder)
    }

    @Test
    fun orderTimesAddWithDayAndTimeAndDeleteAfterAsking() {
        val settings = settings(signIn("times@shop.io"))
        addTime(settings, R.id.chipMonday, 9, 5)
        addTime(settings, R.id.chipFriday, 17, 30)
        // Each row reads the day name plus a zero-padded HH:mm, so 9 and 5 become 09:05.
        assertEquals(listOf("Monday 09:05", "Friday 17:30"), shown(settings.rvTimes))
        assertEquals(shown(settings.rvTimes), times())
        tap(row(settings.rvTimes, 0).findViewById(R.id.btnDelete))
        answer(false)
        // Cancelling the delete leaves both times on the backend.
        assertEquals(2, times().size)
        tap(row(settings.rvTimes, 0).findViewById(R.id.btnDelete))
        answer(true)
        assertEquals(listOf("Friday 17:30"), shown(settings.rvTimes))
        assertEquals(listOf("Friday 17:30"), times())
    }

    @Test
    fun timeErrorsShowMessages() {
        val settings = settings(signIn("notime@shop.io"))
        val dialog = pickDay(settings, null)
        assertEquals("Please select day", toast)
        // The day dialog stays open after the error, so the test closes it itself.
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        addTime(settings, R.id.chipSunday, 8, 0)
        @Suppress("UNCHECKED_CAST")
        val time = (api.getAutomaticOrderTimes().blockingGet().data as List<Map<String, Any>>).single()
        // Gson reads the id as a Double; deleting the time on the backend makes the app's delete
        // fail with the server message.
        api.deleteTime((time["id"] as Double).toInt()).blockingAwait()
        tap(row(settings.rvTimes, 0).findViewById(R.id.btnDelete))
        answer(true)
        assertEquals(app.getString(R.string.error_server_connection), toast)
    }
}
