/*
 * Lists the items in the user's cart and lets the user place the order. onCreate builds the list,
 * wires the listeners and calls getCartItems, which loads a page from the server into itemList,
 * the same list the adapter shows. lastPage is read from each successful response and, with
 * currentPage, decides whether another request is made; pull-to-refresh resets both before
 * reloading. placeOrder empties the list and closes the screen with RESULT_OK on success, and
 * removeItemFromCart sends a removal request. Every request is held in one CompositeDisposable
 * that is disposed in onDestroy.
 */
package com.draralor.activity

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.adapter.CartItemsAdapter
import com.draralor.app.Config
import com.draralor.model.Item
import com.draralor.model.ServerResponse
import com.draralor.network.ApiClient
import com.draralor.network.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_cart.*

import timber.log.Timber

class CartActivity : AppCompatActivity() {

    private val context = this
    private val disposable = CompositeDisposable()
    private val apiService: ApiService by lazy {
        ApiClient.apiService
    }

    /**
     * Built in initRecyclerView over itemList itself, so changes to itemList appear after
     * notifyDataSetChanged.
     */
    private lateinit var adapterCart: CartItemsAdapter

    private val itemList = mutableListOf<Item>()
    /**
     * currentPage starts at 0 and lastPage at -1, so the first getCartItems always passes the
     * last-page check.
     */
    private var currentPage = 0
    private var lastPage = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        initToolbar()
        initRecyclerView()
        initListeners()
        getCartItems()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        tvToolbarTitle.text = "My Order List"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListeners() {
        // throttleFirst lets one tap through per 2000 ms, so a double tap cannot place the order
        // twice.
        RxView.clicks(btnPlaceOrder)
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe {
                    placeOrder()
                }

        swipToRefresh.setOnRefreshListener {
            // The counters go back to their starting values and the list is emptied, and the adapter
            // told, so the reload is not stopped by the last-page check, does not add items after the
            // old ones, and no old row stays on screen while it runs or if it fails.
            currentPage = 0
            lastPage = -1
            itemList.clear()
            adapterCart.notifyDataSetChanged()
            getCartItems()
        }
    }

    private fun initRecyclerView() {
        adapterCart = CartItemsAdapter(context, itemList)
        val layoutManager = LinearLayoutManager(context)
        rvCarList.layoutManager = layoutManager
        rvCarList.adapter = adapterCart
    }

    /**
     * First call: 0 differs from -1, so currentPage becomes 1. If the response gives last_page 1,
     * lastPage becomes 1 and later calls do nothing until a refresh resets the counters.
     */
    fun getCartItems() {
        // Nothing more to load once the last page has been reached
        if (currentPage != lastPage) {
            swipToRefresh.isRefreshing = true
            currentPage++
            disposable.add(apiService.getCartItems()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                        override fun onSuccess(response: ServerResponse) {
                            swipToRefresh.isRefreshing = false
                            // A response with a code other than 200 only shows its message, and
                            // lastPage and the list stay as they were.
                            if (response.code != 200) {
                                Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                            } else {
                                val gson = Gson()
                                // response.data is written back to JSON and read as a JsonObject
                                // so that its last_page number and data array can be read by key.
                                val jsonElement = gson.toJson(response.data)
                                val data = gson.fromJson(jsonElement, JsonObject::class.java)
                                lastPage = data.get("last_page").asInt
                                // A TypeToken keeps the List<Item> element type, which Gson needs
                                // to build Item objects rather than generic maps.
                                val listType = object : TypeToken<List<Item>>() {}.type
                                val list: List<Item> = gson.fromJson(data.get("data"), listType)
                                // New items are appended after those already in the list, which is
                                // why refresh clears it first.
                                itemList.addAll(list)
                                adapterCart.notifyDataSetChanged()
                            }
                        }

                        override fun onError(e: Throwable) {
                            Timber.d("onError " + e.message)
                            swipToRefresh.isRefreshing = false
                            if (!Config.isNetworkConnected(context)) {
                                Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                            }
                        }

                    }))
        }
    }

    fun removeItemFromCart(itemId: Int) {
        // The result is set before the request, so the caller gets RESULT_OK whether or not the
        // removal succeeds. This method does not change itemList.
        setResult(Activity.RESULT_OK)
        disposable.add(apiService.removeFromCart(itemId)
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

    private fun placeOrder() {
        progressBarLayout.visibility = View.VISIBLE

        disposable.add(apiService.placeOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    // On success the list is cleared and the screen closes with RESULT_OK. On
                    // error the screen stays open with its items, so the order can be placed
                    // again.
                    override fun onComplete() {
                        progressBarLayout.visibility = View.GONE
                        itemList.clear()
                        adapterCart.notifyDataSetChanged()
                        Toast.makeText(context, "Email Sent", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)
                        progressBarLayout.visibility = View.GONE
                        // No network shows the internet error; any other failure shows the server
                        // error.
                        if (!Config.isNetworkConnected(context)) {
                            Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                        }
                    }

                }))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the activity is torn down, so no callback reaches
        // its views afterwards.
        disposable.dispose()
        super.onDestroy()
    }
}
