/*
 * Shows a paged inventory list fetched from the server, with a text search that swaps the list for
 * search results and a button that opens the cart. Pages are appended into itemList, which the
 * adapter shares by reference, so each change to it is followed by notifyDataSetChanged.
 * currentPage and lastPage gate paging. Pull-to-refresh or a RESULT_OK return from the cart resets
 * both, clears the list and the search box, and reloads from page one. Requests are collected in
 * one CompositeDisposable that is disposed in onDestroy.
 */
package com.draralor.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlinx.android.synthetic.main.activity_inventory.*
import timber.log.Timber
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class InventoryActivity : AppCompatActivity() {

    private val context: InventoryActivity = this
    private val disposable = CompositeDisposable()
    private val apiService: ApiService by lazy { ApiClient.apiService }
    /**
     * The same list instance is handed to the adapter in initRecyclerView, so it is changed in
     * place with clear and addAll rather than reassigned.
     */
    private val itemList: MutableList<Item> = ArrayList()

    private lateinit var adapterInventory: InventoryItemsAdapter
    /**
     * Number of the last page requested; 0 means none yet, so the next fetch asks for page 1.
     */
    private var currentPage = 0
    /**
     * Last page reported by the server; -1 never equals currentPage, so a fresh or reset state
     * always lets getMyItems fetch.
     */
    private var lastPage = -1
    private val REQUEST_VIEW_MY_ORDER = 1

    /**
     * Set to true after a search reply replaces the list, and back to false on refresh or a
     * RESULT_OK return from the cart.
     */
    var searchCase = false
    /**
     * Handle of the latest search subscription, kept so a newer search can cancel it.
     */
    private var lastSearch: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory)

        initToolbar()
        initRecyclerView()
        initListeners()
        // Loads the first page; the adapter must already exist because the reply calls
        // notifyDataSetChanged on it.
        getMyItems()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")
        tvToolbarTitle.text = "Full Inventory List"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListeners() {
        // throttleFirst passes the first click and drops any others within two seconds, so a
        // double tap does not open the cart twice.
        RxView.clicks(btnViewMyOrder)
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe {
                    Config.hideKeyboard(context)
                    val intent = Intent(context, CartActivity::class.java)
                    startActivityForResult(intent, REQUEST_VIEW_MY_ORDER)
                }

        swipToRefresh.setOnRefreshListener {
            // Resetting both counters to their start values lets getMyItems pass its guard and
            // request page 1 again.
            currentPage = 0
            lastPage = -1
            itemList.clear()
            adapterInventory.notifyDataSetChanged()

            Config.hideKeyboard(context)
            // Clearing the text fires onTextChanged with length 0, which is below the search
            // threshold, so no search starts.
            etSearch.setText("")
            searchCase = false
            etSearch.clearFocus()

            getMyItems()
        }

        val textWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A search starts only from two characters on; a one-character or emptied box
                // leaves the current list as it is.
                if (s!!.length > 1) {
                    search(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        etSearch.addTextChangedListener(textWatcher)
    }

    private fun initRecyclerView() {
        /*-- Set layout manager and adapter --*/
        adapterInventory = InventoryItemsAdapter(context, itemList)
        val linearLayoutManager = LinearLayoutManager(context)
        rvInventoryList.layoutManager = linearLayoutManager
        rvInventoryList.adapter = adapterInventory
    }

    fun getMyItems() {
        // Once the server's last_page is reached, for example last_page 3 after pages 1, 2 and 3
        // have loaded, currentPage equals lastPage and further calls do nothing.
        if (currentPage != lastPage) {
            swipToRefresh.isRefreshing = true
            // The page number is advanced before the request, so the call below asks for the
            // incremented page.
            currentPage++

            disposable.add(apiService.getMyItems(currentPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                        override fun onSuccess(serverResponse: ServerResponse) {
                            swipToRefresh.isRefreshing = false
                            if (serverResponse.code != 200) {
                                Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                            } else {
                                val gson = Gson()
                                // The data field is serialized back to JSON and reparsed so its
                                // last_page and data members can be read from a JsonObject,
                                // whatever type data holds.
                                val result = gson.fromJson<JsonObject>(gson.toJson(serverResponse.data), JsonObject::class.java)
                                lastPage = result.get("last_page").asInt
                                val listType = object : TypeToken<List<Item>>() {}.type
                                // New items are appended after those already shown, so pages
                                // accumulate in order.
                                val newItemList: List<Item> = gson.fromJson(result.get("data"), listType)
                                itemList.addAll(newItemList)
                                adapterInventory.notifyDataSetChanged()
                            }
                        }

                        override fun onError(e: Throwable) {
                            Timber.d("onError " + e.message)
                            swipToRefresh.isRefreshing = false

                            // The message depends on the connection state when the failure
                            // arrives: with no network the internet message is shown, otherwise
                            // the server message.
                            if (!Config.isNetworkConnected(context)) {
                                Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                            }
                        }
                    }))
        }
    }

    fun addToCart(itemId: Int) {
        // RESULT_OK is set before the request goes out, so the activity that opened this one is
        // told of a change even if the request then fails.
        setResult(RESULT_OK)
        disposable.add(apiService.addToCart(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    // A successful add changes nothing on this screen.
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)

                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }))
    }

    fun removeItem(itemId: Int) {
        // As in addToCart, the result is set whether or not the removal later succeeds.
        setResult(RESULT_OK)
        disposable.add(apiService.removeItem(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)

                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }))
    }

    fun search(query: String) {
        searchLoadingView.visibility = View.VISIBLE
        // A reply to an older query must not replace the results of this one.
        lastSearch?.let { disposable.remove(it) }
        disposable.add(apiService.searchItems(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(serverResponse: ServerResponse) {
                        searchLoadingView.visibility = View.GONE

                        if (serverResponse.code != 200) {
                            Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                        } else {
                            val gson = Gson()
                            // Unlike the paged reply, search data is read as a bare JSON array
                            // with no last_page.
                            val result = gson.fromJson<JsonArray>(gson.toJson(serverResponse.data), JsonArray::class.java)
                            val listType = object : TypeToken<List<Item>>() {}.type
                            val newItemList: List<Item> = gson.fromJson(result, listType)
                            // Search results replace the list rather than being appended;
                            // currentPage and lastPage are left unchanged.
                            itemList.clear()
                            itemList.addAll(newItemList)
                            adapterInventory.notifyDataSetChanged()
                            searchCase = true
                        }
                    }

                    override fun onError(e: Throwable) {
                        searchLoadingView.visibility = View.GONE
                        Timber.d("onError " + e.message)

                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }).also { lastSearch = it })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for every returning result, so focus and keyboard are cleared even when the cart
        // closes without changes.
        etSearch.clearFocus()
        Config.hideKeyboard(context)

        // Only a RESULT_OK from the cart reloads, since the cart may have changed what is listed.
        if (resultCode == RESULT_OK && requestCode == REQUEST_VIEW_MY_ORDER) {
            currentPage = 0
            lastPage = -1
            itemList.clear()
            adapterInventory.notifyDataSetChanged()
            getMyItems()

            etSearch.setText("")
            searchCase = false

            // Passes the change on to the activity that opened this one.
            setResult(RESULT_OK)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing cancels any request still running so that no callback touches the views of a
        // destroyed activity.
        disposable.dispose()
        super.onDestroy()
    }
}
