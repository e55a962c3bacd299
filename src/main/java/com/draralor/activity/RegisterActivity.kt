/*
 * Lets a user create an account from an email and a password. Register clicks are throttled, both
 * fields must be non-empty, and only then is the register request sent on an IO thread, with its
 * result handled on the main thread. A progress overlay covers the request. Code 200 shows a
 * success toast and closes the screen; any other code or a failure shows a message. Pending
 * requests live in a CompositeDisposable that is disposed in onDestroy.
 */
package com.draralor.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.app.Config
import com.draralor.model.ServerResponse
import com.draralor.network.ApiClient
import com.draralor.network.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_register.*
import timber.log.Timber

class RegisterActivity : AppCompatActivity() {

    private val disposable = CompositeDisposable()
    /**
     * Holds the activity so the anonymous observers below, where this means the observer, can
     * still pass it as a Context.
     */
    private val context = this
    private val apiService: ApiService by lazy {
        ApiClient.apiService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initListeners()
    }

    private fun initListeners() {
        // throttleFirst lets the first click through and drops any further clicks for 2000 ms, so
        // a quick double tap sends one request.
        RxView.clicks(btnRegister)
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .subscribe {
                if (validateForm()) {
                    register()
                }
            }

        RxView.clicks(btnBackToLogin)
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .subscribe {
                finish()
            }
    }

    private fun validateForm(): Boolean {
        // Both fields are checked without stopping at the first failure, so an empty email and an
        // empty password each show their error in one pass; a filled field has its old error
        // cleared.
        var valid = true

        if (TextUtils.isEmpty(etEmail.text.toString())) {
            valid = false
            etEmail.error = getString(R.string.err_required)
        } else {
            etEmail.error = null
        }

        if (TextUtils.isEmpty(etPass.text.toString())) {
            valid = false
            etPass.error = getString(R.string.err_required)
        } else {
            etPass.error = null
        }

        return valid
    }

    private fun register() {
        Config.hideKeyboard(context)
        progressBarLayout.visibility = View.VISIBLE
        disposable.add(
            apiService.register(
                etEmail.text.toString(),
                etPass.text.toString()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(serverResponse: ServerResponse) {
                        progressBarLayout.visibility = View.GONE
                        // Any code other than 200, e.g. 400, shows the server's message and keeps
                        // the form open for another try.
                        if (serverResponse.code != 200) {
                            Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, "Register success. You can login!", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }

                    override fun onError(e: Throwable) {
                        progressBarLayout.visibility = View.GONE
                        Timber.d("onError ${e.message}")
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                })
        )
    }

    override fun onDestroy() {
        // Disposing cancels an in-flight register call so its callbacks never touch the views of a
        // destroyed activity.
        disposable.dispose()
        super.onDestroy()
    }
}
