/*
 * Shows a paged list of items fetched from the server and opens the add-item, inventory, order,
 * checklist and settings screens. Pages from ApiService.getMyItems are appended to itemsList,
 * which the InventoryItemsAdapter renders, while search replaces that same list with the server's
 * matches. currentPage, lastPage and searchCase are shared state: pull-to-refresh and a successful
 * result from the add-item, order or full-inventory screens put them back to their start values
 * and load page one again. Each network call runs on the io scheduler, delivers on the main thread
 * and is held in disposable so onDestroy can cancel it.
 */
package com.draralor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.adapter.InventoryItemsAdapter
import com.draralor.app.Config
import com.draralor.model.Item
import com.draralor.model.ServerResponse
import com.draralor.network.ApiClient
import com.draralor.network.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in initRecyclerView, which onCreate runs before getMyItems, so the callbacks that
     * call notifyDataSetChanged find it set.
     */
    private lateinit var adapter: InventoryItemsAdapter

    /**
     * Paging cursor: currentPage is the last page requested and lastPage the last_page value from
     * the server, with -1 meaning not yet known, so the first getMyItems call (0 != -1) always
     * fetches.
     */
    private var currentPage = 0
    private var lastPage = -1
    /**
     * Becomes true once search results replace the list; refresh and reload set it back to false.
     */
    var searchCase = false
    /**
     * Handle of the newest search subscription, so the next search can cancel it.
     */
    private var lastSearch: Disposable? = null

    /**
     * Once disposed in onDestroy, a CompositeDisposable disposes anything added later at once.
     */
    val disposable = CompositeDisposable()

    /**
     * Request codes given to startActivityForResult; onActivityResult reloads the list only for
     * these three.
     */
    private val requestAddItem = 1
    private val requestViewMyOrder = 2
    private val requestSeeFullInventoryList = 3

    val context: MainActivity = this

    /**
     * Resolved from ApiClient on first use, not when the activity is constructed.
     */
    internal val apiService: ApiService by lazy {
        ApiClient.apiService
    }

    /**
     * Shared by reference with the adapter; it is only changed in place, each change followed by
     * notifyDataSetChanged.
     */
    private val itemsList = mutableListOf<Item>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Listeners are set before the adapter exists; none of them fires until the user acts
        // after onCreate returns.
        initListeners()

        initRecyclerView()
        getMyItems()
    }


    private fun initListeners() {

        // throttleFirst lets the first tap through and drops further taps for 2000 ms, so a double
        // tap opens one screen; every button below uses the same guard.
        RxView.clicks(btnAddItem).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            startActivityForResult(Intent(context, AddItemActivity::class.java), requestAddItem)
        }

        RxView.clicks(btnFullInventoryList).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            startActivityForResult(
                Intent(context, InventoryActivity::class.java),
                requestSeeFullInventoryList
            )
        }

        RxView.clicks(btnViewMyOrder).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            startActivityForResult(Intent(context, CartActivity::class.java), requestViewMyOrder)
        }

        // Checklist and settings open with startActivity, so returning from them does not reach
        // onActivityResult and never reloads the list.
        RxView.clicks(btnChecklist).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            startActivity(Intent(context, CheckListActivity::class.java))
        }

        RxView.clicks(btnLogout).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            signOut()
        }

        RxView.clicks(btnSettings).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
            Config.hideKeyboard(context)
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        // Resetting the cursor lets getMyItems pass its currentPage != lastPage check and load
        // page one; clearing the list first keeps old pages from staying above the new ones.
        swipToRefresh.setOnRefreshListener {
            currentPage = 0
            lastPage = -1
            itemsList.clear()
            adapter.notifyDataSetChanged()
            Config.hideKeyboard(context)
            // Clearing the text fires onTextChanged with length 0, below the two-character
            // minimum, so no search starts.
            etSearch.setText("")
            searchCase = false
            etSearch.clearFocus()
            getMyItems()
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only queries of two or more characters search, and each such keystroke sends a
                // new request.
                if (s?.length!! > 1) {
                    search(s.toString())
                }
            }

        })

    }

    private fun initRecyclerView() {
        adapter = InventoryItemsAdapter(context, itemsList)
        val manager = LinearLayoutManager(context)
        rvItems.layoutManager = manager
        rvItems.adapter = adapter
    }

    /**
     * Fetches and appends the next page while pages remain. Example: the first call turns
     * currentPage 0 into 1; if the reply says last_page 3, later calls fetch pages 2 and 3, then
     * currentPage equals lastPage and further calls do nothing. currentPage advances before the
     * request, so it stays advanced even when the request fails.
     */
    fun getMyItems() {
        if (currentPage != lastPage) {
            swipToRefresh.isRefreshing = true
            currentPage++
            disposable.add(
                apiService.getMyItems(currentPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                        override fun onSuccess(serverResponse: ServerResponse) {

                            swipToRefresh.isRefreshing = false

                            // A reply whose code is not 200 shows its message and leaves lastPage
                            // and the list unchanged.
                            if (serverResponse.code != 200) {
                                Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG)
                                    .show()
                            } else {

                                // data arrives untyped, so it is written back to JSON and parsed
                                // again as an object holding last_page and a data array of items.
                                val gson = Gson()
                                val dataJson = gson.toJson(serverResponse.data)
                                val itemsObject = gson.fromJson(dataJson, JsonObject::class.java)
                                lastPage = itemsObject.get("last_page").asInt
                                val listType =
                                    object : TypeToken<List<Item>>() {}.type
                                val list: List<Item> =
                                    gson.fromJson(itemsObject.get("data"), listType)
                                // Appends rather than replaces, so pages build up in the order
                                // they were fetched.
                                itemsList.addAll(list)

                                adapter.notifyDataSetChanged()

                            }
                        }

                        override fun onError(e: Throwable) {
                            Timber.d("onError " + e.message)
                            swipToRefresh.isRefreshing = false
                            // The toast text depends on whether Config.isNetworkConnected reports
                            // a connection; every other error handler here makes the same choice.
                            if (!Config.isNetworkConnected(context)) {
                                Toast.makeText(
                                    context,
                                    getString(R.string.error_internet_connection),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    getString(R.string.error_server_connection),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
            )
        }
    }

    /**
     * Sends the item to the cart; success changes nothing on this screen and only failure shows a
     * toast.
     */
    fun addToCart(itemId: Int) {

        disposable.add(
            apiService.addToCart(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(
                                context,
                                getString(R.string.error_internet_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                context,
                                getString(R.string.error_server_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
        )
    }

    /**
     * Asks the server to remove the item; as with addToCart, success leaves the list here as it
     * is.
     */
    fun removeItem(itemId: Int) {
        disposable.add(
            apiService.removeItem(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(
                                context,
                                getString(R.string.error_internet_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                context,
                                getString(R.string.error_server_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
        )
    }

    /**
     * Runs one search and on success replaces the whole list with the matches; the paging cursor
     * is left untouched.
     */
    fun search(query: String) {

        // CompositeDisposable.remove also disposes the earlier subscription, so its callbacks
        // never run and only this newer search hides the loading view.
        searchLoadingView.visibility = View.VISIBLE
        // A reply to an older query must not replace the results of this one.
        lastSearch?.let { disposable.remove(it) }

        disposable.add(
            apiService.searchItems(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(serverResponse: ServerResponse) {
                        searchLoadingView.visibility = View.GONE
                        if (serverResponse.code != 200) {
                            Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG)
                                .show()
                        } else {

                            val gson = Gson()
                            val dataJson = gson.toJson(serverResponse.data)
                            // Search replies carry items as a bare JSON array, unlike the paged
                            // object that getMyItems reads.
                            val jsonArray = gson.fromJson(dataJson, JsonArray::class.java)
                            val listType =
                                object : TypeToken<List<Item>>() {}.type
                            val list: List<Item> = gson.fromJson(jsonArray, listType)
                            itemsList.clear()
                            itemsList.addAll(list)
                            adapter.notifyDataSetChanged()
                            // Set only after a successful search; a failed one keeps the previous
                            // list and flag.
                            searchCase = true
                        }

                    }

                    override fun onError(e: Throwable) {
                        searchLoadingView.visibility = View.GONE
                        Timber.d("onError " + e.message)
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(
                                context,
                                getString(R.string.error_internet_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                context,
                                getString(R.string.error_server_connection),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }).also { lastSearch = it }
        )

    }

    /**
     * Logs out on the server only after the user confirms; local data is cleared only when that
     * call completes, so a failed logout keeps the stored preferences and this screen.
     */
    private fun signOut() {

        // Confirmation dialog before logging out
        val builder: AlertDialog.Builder =
            MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
        builder.setMessage("Are you sure you want to logout?")
        builder.setCancelable(true)

        builder.setPositiveButton(
            "Yes"
        ) { _, _ ->

            disposable.add(
                apiService.logout()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableCompletableObserver() {
                        override fun onComplete() {
                            Toast.makeText(context, "You're logged out...", Toast.LENGTH_LONG)
                                .show()
                            // Mode 0 is Context.MODE_PRIVATE; clear().apply() empties the
                            // in-memory copy at once and writes to disk in the background.
                            val settings = getSharedPreferences(getString(R.string.pref_user_data), 0)
                            settings.edit().clear().apply()

                            val intent = Intent(context, SplashScreenActivity::class.java)
                            // CLEAR_TASK with NEW_TASK removes every activity in the task before
                            // the splash screen starts, so Back cannot return here; finish ends
                            // this one as well.
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            finish()
                        }

                        override fun onError(e: Throwable) {
                            Timber.d("onError " + e.message)
                            if (!Config.isNetworkConnected(context)) {
                                Toast.makeText(
                                    context,
                                    getString(R.string.error_internet_connection),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    getString(R.string.error_server_connection),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
            )

        }

        // No, or a tap outside since the dialog is cancelable, only closes the dialog.
        builder.setNegativeButton(
            "No"
        ) { dialog, _ -> dialog.cancel() }

        val alert = builder.create()
        alert.show()

    }


    /**
     * Any returning screen clears search focus and the keyboard; only RESULT_OK from add-item,
     * order or full inventory resets the cursor and reloads page one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        etSearch.clearFocus()
        Config.hideKeyboard(context)

        if ((resultCode == Activity.RESULT_OK) && ((requestCode == requestAddItem) || (requestCode == requestViewMyOrder) || (requestCode == requestSeeFullInventoryList))) {
            currentPage = 0
            lastPage = -1
            itemsList.clear()
            adapter.notifyDataSetChanged()
            getMyItems()
            // Cleared after the reload starts; the empty text is too short to trigger a search.
            etSearch.setText("")
            searchCase = false
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the home screen instead of calling super, so this activity is not finished and stays
     * at the top of its task.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    override fun onDestroy() {
        // Cancels every request still running so no callback touches views after the activity is
        // destroyed.
        disposable.dispose()
        super.onDestroy()
    }
}
