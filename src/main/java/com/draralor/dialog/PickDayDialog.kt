/*
 * Asks the user to pick one weekday from a chip group. It then hands that day to the hosting
 * SettingsActivity's time selection dialog as a number from 0 for Sunday to 6 for Saturday. The
 * layout is set and both click streams are subscribed once, in the constructor. Each button
 * ignores further taps for two seconds after the first one.
 */
package com.draralor.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.Toast
import com.google.android.material.chip.ChipGroup
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.activity.SettingsActivity
import java.util.concurrent.TimeUnit

class PickDayDialog(context: Context) : Dialog(context) {

    /**
     * The dialog must be created with a SettingsActivity context, because the OK handler casts
     * this value to that type.
     */
    private var mContext: Context? = null

    init {
        // The content view must be set before initListeners runs, since the listeners look up
        // btnOk and btnCancel by id.
        this.setContentView(R.layout.dialog_pick_day)
        mContext = context
        initListeners()
    }

    @SuppressLint("CheckResult")
    private fun initListeners() {
        RxView.clicks(findViewById<Button>(R.id.btnOk))
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe {
                    // If no chip is checked, the dialog stays open and a toast asks for a day.
                    if (findViewById<ChipGroup>(R.id.daysChipGroup).checkedChipIds.isNotEmpty()) {
                        val context: SettingsActivity = mContext as SettingsActivity
                        // Only the first checked chip id is used. An id that matches none of the
                        // seven chips opens no time dialog, but the dialog still closes.
                        val id = findViewById<ChipGroup>(R.id.daysChipGroup).checkedChipIds[0]
                        when (id) {
                            R.id.chipSunday -> context.showTimeSelectionDialog(0)
                            R.id.chipMonday -> context.showTimeSelectionDialog(1)
                            R.id.chipTuesday -> context.showTimeSelectionDialog(2)
                            R.id.chipWednesday -> context.showTimeSelectionDialog(3)
                            R.id.chipThursday -> context.showTimeSelectionDialog(4)
                            R.id.chipFriday -> context.showTimeSelectionDialog(5)
                            R.id.chipSaturday -> context.showTimeSelectionDialog(6)
                        }

                        finishDialog()
                    } else {
                        Toast.makeText(mContext, "Please select day", Toast.LENGTH_LONG).show()
                    }
                }

        RxView.clicks(findViewById<Button>(R.id.btnCancel))
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe {
                    finishDialog()
                }
    }

    private fun finishDialog() {
        dismiss()
    }

}
