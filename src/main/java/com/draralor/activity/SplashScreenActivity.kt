/*
 * Decides at launch whether to open the login screen or the main screen. With no network it only
 * shows a snackbar and stays on the splash screen. Otherwise it reads the saved token from private
 * shared preferences and, if one exists, stores it in Config and requests the current user. The
 * request runs on the io scheduler and delivers its result on the main thread. The request is held
 * in a CompositeDisposable that onDestroy disposes.
 */
package com.draralor.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.draralor.R
import com.draralor.app.Config
import com.draralor.model.ServerResponse
import com.draralor.model.User
import com.draralor.network.ApiClient
import com.draralor.network.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class SplashScreenActivity : AppCompatActivity() {

    private val disposable = CompositeDisposable()
    private val context: SplashScreenActivity = this
    private val apiService: ApiService by lazy { ApiClient.apiService }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // With no connection nothing else happens, so the user stays on this screen until it is
        // reopened.
        if (!Config.isNetworkConnected(context)) {
            Snackbar.make(
                findViewById(android.R.id.content),
                "No internet connection found.", Snackbar.LENGTH_LONG
            ).setAction("close") { }.setActionTextColor(
                resources.getColor(
                    android.R.color.holo_red_light
                )
            ).show()
        } else {
            checkIfTokenIsValid()
        }
    }

    //Check if token is valid and start main or login activity
    private fun checkIfTokenIsValid() {
        val sharedPref = getSharedPreferences(getString(R.string.pref_user_data), Context.MODE_PRIVATE)
        // A missing key yields the default empty string, which sends the user to login below.
        val token = sharedPref.getString("token", "")!!

        if (token.isEmpty()) {
            startActivity(Intent(context, LoginActivity::class.java))
            finish()
        } else {
            // The token is stored in Config before the user request is issued.
            Config.token = token
            disposable.add(apiService.getUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                    override fun onSuccess(response: ServerResponse) {
                        // A response that arrives but carries a non-200 code is treated as a
                        // rejected token: the server's message is shown and login is opened.
                        if(response.code != 200){
                            Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                            startActivity(Intent(context, LoginActivity::class.java))
                        }else{
                            val gson = Gson()
                            // Round-trips response.data through a JSON string and a JsonObject so
                            // that whatever type data was parsed into can be read as a User.
                            val jsonString = gson.toJson(response.data)
                            val json = gson.fromJson(jsonString, JsonObject::class.java)
                            val user: User = gson.fromJson(json, User::class.java)
                            Config.currentUser = user
                            startActivity(Intent(context, MainActivity::class.java))
                        }
                        // Runs after both branches, so the splash screen is removed whichever
                        // screen was started.
                        finish()
                    }

                    // On a network or parsing failure no activity is started and finish is not
                    // called, so the user stays on the splash screen with the toast.
                    override fun onError(e: Throwable) {
                        Timber.d("onError " + e.message)
                        Toast.makeText(
                            context,
                            getString(R.string.error_server_connection),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            )
        }
    }

    override fun onDestroy() {
        // Disposing cancels a pending user request, so its callbacks cannot start activities after
        // this screen is destroyed.
        disposable.dispose()
        super.onDestroy()
    }
}
