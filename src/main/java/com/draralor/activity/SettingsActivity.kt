/*
 * Lets a user turn automatic ordering on or off and manage a list of order times, each a day
 * number and an HH:mm string. onCreate sets up the toolbar, copies the stored switch state,
 * attaches listeners, builds the list and then loads the times from the server. Adding a time goes
 * through a day dialog, then showTimeSelectionDialog, then addTime, and a successful add reloads
 * the whole list through getTimes. All requests run on an IO thread, report on the main thread and
 * are held in one CompositeDisposable that is disposed in onDestroy.
 */
package com.draralor.activity

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.adapter.TimesAdapter
import com.draralor.app.Config
import com.draralor.dialog.PickDayDialog
import com.draralor.model.ServerResponse
import com.draralor.model.Time
import com.draralor.network.ApiClient
import com.draralor.network.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_settings.*
import timber.log.Timber

class SettingsActivity : AppCompatActivity() {

    /**
     * Day number passed to showTimeSelectionDialog and kept until addTime sends it; it is 0 until
     * a day is picked.
     */
    private var selectedDay = 0
    /**
     * Time of day as a zero-padded HH:mm string, set by the time picker just before addTime reads
     * it.
     */
    private var selectedTime = ""
    /**
     * Backing list shared with the adapter; getTimes replaces its contents in place, so the
     * adapter keeps the same reference.
     */
    private val timeList: MutableList<Time> = mutableListOf()
    private lateinit var adapter: TimesAdapter
    private val disposable = CompositeDisposable()
    private val context = this
    private val apiService: ApiService by lazy {
        ApiClient.apiService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initToolbar()
        // setData runs before initListeners, so setting the switch from the stored value does not
        // fire the change listener and send an update request.
        setData()
        initListeners()
        // The adapter is created before getTimes, because its success callback calls
        // notifyDataSetChanged on the lateinit adapter.
        initRecyclerView()
        getTimes()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        tvToolbarTitle.text = "Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setData() {
        switchAutomaticOrder.isChecked = Config.currentUser.automaticOrder
    }

    private fun initListeners() {
        // Fires on every change from this point on, whether made by the user or by code, and sends
        // the new state at once.
        switchAutomaticOrder.setOnCheckedChangeListener { _, _ ->
            updateAutomaticOrder()
        }

        RxView.clicks(btnAddTime)
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .subscribe {
                showDaySelectionDialog()
            }
    }

    private fun initRecyclerView() {
        adapter = TimesAdapter(context, timeList)
        val layoutManager = LinearLayoutManager(context)
        rvTimes.layoutManager = layoutManager
        rvTimes.adapter = adapter
    }

    private fun showDaySelectionDialog() {
        val dialog = PickDayDialog(this)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Stores the chosen day and opens a 24-hour picker preset to the current hour and minute;
     * confirming a time calls addTime.
     */
    fun showTimeSelectionDialog(selectedDay: Int) {
        this.selectedDay = selectedDay
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(context, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                // Pads both parts to two digits, e.g. hour 9 and minute 5 become 09:05.
                selectedTime = "${String.format("%02d", hourOfDay)}:${String.format("%02d", minute)}"
                addTime()
            }

        }, hour, minute, true)
        timePickerDialog.setTitle("Pick time")
        timePickerDialog.show()
    }

    private fun updateAutomaticOrder() {
        // The switch state is sent as an integer: 1 when checked, 0 otherwise.
        val state = if (switchAutomaticOrder.isChecked) 1 else 0
        disposable.add(
            apiService.updateAutomaticOrder(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        // The cached user flag changes only after the server confirms the update.
                        Config.currentUser.automaticOrder = switchAutomaticOrder.isChecked
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError ${e.message}")
                        progressBarLayout.visibility = View.GONE
                        // Failures are split by connectivity: with no network the internet error
                        // is shown, otherwise the server error.
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                })
        )
    }

    private fun addTime() {
        // The overlay stays up on success because getTimes, called from onComplete, hides it when
        // the reload finishes.
        progressBarLayout.visibility = View.VISIBLE
        disposable.add(
            apiService.addTime(
                selectedDay,
                selectedTime
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        getTimes()
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError ${e.message}")
                        progressBarLayout.visibility = View.GONE
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                })
        )
    }

    /**
     * Sends a delete request for the given time id; success does not reload or edit timeList here.
     */
    fun deleteTime(timeId: Int) {
        disposable.add(
            apiService.deleteTime(timeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError ${e.message}")
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                })
        )
    }

    private fun getTimes() {
        progressBarLayout.visibility = View.VISIBLE
        disposable.add(
            apiService.getAutomaticOrderTimes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(serverResponse: ServerResponse) {
                        progressBarLayout.visibility = View.GONE
                        // A reply whose code is not 200 shows its message and leaves the current
                        // list as it was.
                        if (serverResponse.code != 200) {
                            Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                        } else {
                            val gson = Gson()
                            val type = TimeListType().type
                            // data is serialized back to JSON and parsed again with TimeListType,
                            // giving a typed List<Time> whatever object form data arrived in.
                            val times: List<Time> = gson.fromJson(gson.toJson(serverResponse.data), type)
                            // Clearing and refilling the same list, then notifying, lets the
                            // adapter show the new contents without being rebuilt.
                            timeList.clear()
                            timeList.addAll(times)
                            adapter.notifyDataSetChanged()
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError ${e.message}")
                        progressBarLayout.visibility = View.GONE
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // The home arrow closes the screen; the item is still passed to the base class, and its
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing drops any pending request so its callbacks do not run against a destroyed
        // activity.
        disposable.dispose()
        super.onDestroy()
    }
}
