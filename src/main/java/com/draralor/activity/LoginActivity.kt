/*
 * Login screen: two click streams, each throttled to one click per two seconds, either open
 * registration or check the email and password fields and send them to the API. A response with
 * code 200 yields an access token that goes into Config.token and private shared preferences, then
 * MainActivity starts and this screen finishes. Other codes and errors hide the spinner and show a
 * toast. Login request subscriptions are kept in a CompositeDisposable that onDestroy disposes.
 */
package com.draralor.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonObject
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

import kotlinx.android.synthetic.main.activity_login.*

import timber.log.Timber

class LoginActivity : AppCompatActivity() {

    /**
     * Holds running login requests so their callbacks stop once the activity is destroyed.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()
    private val context: LoginActivity = this
    private val apiService: ApiService by lazy { ApiClient.apiService }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initListeners()
    }

    private fun initListeners() {

        // throttleFirst lets the first click through and drops further clicks for two seconds, so
        // a double tap opens one screen or sends one request.
        RxView.clicks(btnRegisterNow)
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            }

        RxView.clicks(btnLogin)
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                if (validateForm()) {
                    login()
                }
            }
    }

    /**
     * Checks both fields without stopping at the first empty one, so each empty field shows its
     * own error and a filled field has its error cleared; an empty email with a filled password
     * returns false and flags only the email.
     */
    private fun validateForm(): Boolean {
        var valid = true
        if (TextUtils.isEmpty(etEmail.text.toString())) {
            etEmail.error = getString(R.string.err_required)
            valid = false
        } else {
            etEmail.error = null
        }

        if (TextUtils.isEmpty(etPass.text.toString())) {
            etPass.error = getString(R.string.err_required)
            valid = false
        } else {
            etPass.error = null
        }
        return valid
    }

    private fun login() {
        Config.hideKeyboard(context)
        progressBarLayout.visibility = View.VISIBLE
        // The request runs on the io scheduler and its results come back on the main thread, which
        // the view updates below require.
        disposable.add(
            apiService
                .login(etEmail.text.toString(),etPass.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(serverResponse: ServerResponse) {
                        val gson = Gson()
                        progressBarLayout.visibility = View.GONE
                        // A response can arrive and still be a failure; any code other than 200
                        // shows the server's message and stays on this screen.
                        if (serverResponse.code != 200) {
                            Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                        } else {

                            // Turning data back into JSON and parsing it as a JsonObject lets
                            // access_token be read by key whatever type data holds.
                            val jsonObject: JsonObject =
                                gson.fromJson(gson.toJson(serverResponse.data), JsonObject::class.java)

                            Config.token = jsonObject["access_token"].asString

                            val editor = getSharedPreferences(
                                getString(R.string.pref_user_data),
                                Context.MODE_PRIVATE
                            ).edit()

                            editor.putString("token", Config.token)
                            editor.apply()

                            // Config.token is already set, so the next screen can use it before
                            // the asynchronous apply finishes writing.
                            startActivity(Intent(context, MainActivity::class.java))
                            // Finishing removes this screen from the back stack, so pressing back
                            // does not return to login.
                            finish()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Network or parsing failures hide the spinner, log the message and show a
                        // general connection error.
                        progressBarLayout.visibility = View.GONE
                        Timber.d("onError ${e.message}")
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                })
        )
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }
}
