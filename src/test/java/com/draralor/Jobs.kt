/*
 * Base class for the job tests: it shares one backend process and one API client, resets the
 * session and the scheduler hooks before each case, and offers helpers that act as the Android
 * host would. Each helper ends by draining the main looper, so a test can assert right after
 * calling it. The helpers must follow the app's order: next needs an activity that has just been
 * started, row needs a list that holds that position, and answer needs an open AlertDialog.
 */
package com.draralor

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draralor.app.Config
import com.draralor.model.User
import com.draralor.network.ApiClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * What the jobs' tests share: the backend stand-in, started once as the README starts it, and the
 * host's moves (open what an activity started, tap, answer a dialog, hand a result back). Network
 * calls run on the calling thread, and the click throttles' clock moves only when a tap is done.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Jobs {
    companion object {
        val log = File("target/api-server.log")
        /**
         * This is lazy in the companion, so one server serves the whole JVM run. It frees a port
         * found by binding to port 0, starts the server script on that port with this JVM's java,
         * and polls every 100 ms until a connection succeeds; if the process dies first, check
         * fails with the log as its message.
         */
        val backend: String by lazy {
            val port = ServerSocket(0).use { it.localPort }
            val java = System.getProperty("java.home") + "/bin/java"
            val server = ProcessBuilder(java, "stubs/ApiServer.java", "$port").redirectErrorStream(true)
                .redirectOutput(log).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            while (runCatching { Socket("localhost", port).close() }.isFailure) {
                check(server.isAlive) { log.readText() }
                Thread.sleep(100)
            }
            "http://localhost:$port/api/"
        }
    }

    private val clock = TestScheduler()
    val app = RuntimeEnvironment.getApplication()
    val api by lazy { ApiClient.apiService }
    val toast: String? get() = ShadowToast.getTextOfLatestToast()
    val prefs get() = app.getSharedPreferences("pref_user_data", Context.MODE_PRIVATE)

    @Before
    fun startHost() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        ApiClient.baseUrl = backend
        // Config is process-wide, so a token or user left by an earlier test would otherwise carry
        // into this one.
        Config.token = ""
        Config.currentUser = User()
    }

    @After
    fun stopHost() = RxJavaPlugins.reset()

    /**
     * With no active network, Config.isNetworkConnected returns false.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun tap(view: View) {
        view.performClick()
        // Moving the clock 2 seconds past each click ends any throttle window, so back-to-back
        // taps both count.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        idle()
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the intent must name
     * its component.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
            .also { idle() }

    fun launch(): Activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Takes and clears the last started intent, so each started activity can be opened only once.
     */
    fun <T : Activity> next(from: Activity): T = open(shadowOf(from).nextStartedActivity)

    /** Finishes a screen opened for a result and hands its result to the screen that opened it. */
    fun back(child: Activity, parent: Activity) {
        child.finish()
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    fun answer(yes: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    fun pull(layout: SwipeRefreshLayout) {
        // Calls the listener that SwipeRefreshLayout keeps in its private mListener field, so no
        // gesture is needed.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    fun row(list: RecyclerView, position: Int): View {
        // Scrolling and then idling lets the RecyclerView bind the row; a position that is not
        // laid out fails the !! check.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Holds the network calls that the block starts, then runs them newest first, as replies that cross. */
    fun crossed(block: () -> Unit) {
        val calls = mutableListOf<Runnable>()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { calls.add(it) } }
        block()
        // The io handler is restored before the held calls run, so any call they start runs inline
        // again.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        calls.reversed().forEach { it.run() }
        idle()
    }

    fun register(email: String) = api.register(email, "secret").blockingGet()

    /** A new account whose token is stored, as the app keeps it after signing in. */
    fun storeToken(email: String) {
        register(email)
        Config.token = (api.login(email, "secret").blockingGet().data as Map<*, *>)["access_token"] as String
        // commit writes at once, so the app's next start reads the token.
        prefs.edit().putString("token", Config.token).commit()
    }

    /** A new account, signed in through the app from its start; returns the screen it reaches. */
    fun <T : Activity> signIn(email: String): T {
        register(email)
        // With no stored token, the launch screen opens login.
        val login = next<Activity>(launch())
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPass).setText("secret")
        tap(login.findViewById(R.id.btnLogin))
        return next(login)
    }
}
