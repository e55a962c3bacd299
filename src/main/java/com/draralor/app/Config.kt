/*
 * Keeps the session in one process-wide object, so the token and user outlive any screen until
 * they are set again; the tests clear both before each case, and the two helpers hold no state.
 */
package com.draralor.app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.draralor.model.User

/**
 * What the signed-in session keeps in memory: the token AuthInterceptor sends and the user that
 * user/me returned, plus small helpers the screens share.
 */
object Config {
    var token: String = ""
    var currentUser: User = User()

    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, the ?. call yields null, and null ==
        // true is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
