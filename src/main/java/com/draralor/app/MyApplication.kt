/*
 * Application subclass whose onCreate only runs the framework's own startup.
 */
package com.draralor.app

import android.app.Application

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()

    }

}
