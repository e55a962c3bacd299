/*
 * Shows a form for a new inventory item and sends it to the server. A click on the add button
 * first goes through validateForm, and only when both required fields are filled does
 * addToInventoryList post the supplier, item and part number through ApiService. A progress
 * overlay covers the request. Success closes the screen with RESULT_OK, and failure keeps the form
 * open with a message chosen by network state. Requests are held in one CompositeDisposable that
 * is disposed in onDestroy.
 */
package com.draralor.activity

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.app.Config
import com.draralor.network.ApiClient
import com.draralor.network.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_add_item.*

import timber.log.Timber

class AddItemActivity : AppCompatActivity() {

    /**
     * Holds the activity itself so that code inside the anonymous observers, where this means the
     * observer, can still pass the activity as a Context.
     */
    private val context = this
    private val disposable = CompositeDisposable()
    private val apiService: ApiService by lazy {
        ApiClient.apiService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_item)

        initToolbar()
        initListeners()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        tvToolbarTitle.text = "Add New Item"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListeners() {
        // throttleFirst passes the first tap and drops further taps for 2000 ms; taps at 0, 500
        // and 2100 ms give two submissions, at 0 and 2100, so a quick double tap cannot send the
        // item twice.
        RxView.clicks(btnAddToInventoryList)
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (validateForm()) addToInventoryList()
                }

        RxView.clicks(btnCancel)
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe {
                    finish()
                }
    }

    /**
     * Every required field is checked before returning, so all empty fields are marked at once; an
     * empty item with a filled supplier sets an error on item, clears any old error on supplier
     * and returns false. Part number is not checked and may be sent empty.
     */
    private fun validateForm(): Boolean {
        var valid = true

        if (TextUtils.isEmpty(etItem.text.toString())) {
            etItem.error = getString(R.string.err_required)
            valid = false
        } else {
            etItem.error = null
        }

        if (TextUtils.isEmpty(etSupplier.text.toString())) {
            etSupplier.error = getString(R.string.err_required)
            valid = false
        } else {
            etSupplier.error = null
        }

        return valid
    }

    private fun addToInventoryList() {
        progressBarLayout.visibility = View.VISIBLE

        disposable.add(apiService.addItemToInventoryList(supplier = etSupplier.text.toString(),
                item = etItem.text.toString(),
                partNumber = etPartNumber.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    // RESULT_OK is set before finish so the screen that started this one can tell
                    // that an item was added.
                    override fun onComplete() {
                        progressBarLayout.visibility = View.GONE
                        Toast.makeText(context, "Item Added", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        progressBarLayout.visibility = View.GONE
                        Timber.d("onError " + e.message)
                        // The connectivity check only picks the message: with no network the
                        // internet error is shown, otherwise the failure is reported as a server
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
        // Disposing first stops pending requests so their callbacks do not touch the views of a
        // destroyed activity.
        disposable.dispose()
        super.onDestroy()
    }
}
