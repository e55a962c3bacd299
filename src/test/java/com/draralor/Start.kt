/*
 * Follows the chain of started activities until a screen starts nothing more, waiting on the real
 * main looper, because unlike the Jobs tests no scheduler hooks make the replies synchronous. Each
 * screen gets at most 50 rounds of waiting up to 100 ms and then idling, so about five seconds in
 * all.
 */
package com.draralor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedLooper
import java.io.File

/**
 * The host's part of starting the app, as Android would, under Robolectric: it opens the activity
 * that the manifest names as launcher and each activity the app starts from there, then prints the
 * screen reached and draws it to target/screen.png. The app talks to the backend at ApiClient's
 * default address. Run with `mvn test -Dtest=Start`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            repeat(50) {
                // Once the next start is pending, the remaining rounds only idle and no longer
                // wait.
                if (shadowOf(activity).peekNextStartedActivity() == null) looper.poll(100)
                looper.idle()
            }
            // Taking the next started intent clears it; null ends the loop on the current screen.
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screen reached: ${activity.javaClass.simpleName}")
        val view = activity.window.decorView
        // NATIVE graphics mode lets draw render real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
