/*
 * Covers starting the app, signing in, registering and logging out, driving the real screens and
 * checking the stored token, the toasts and which activity opens next. Each case starts from an
 * empty token and user, so the splash screen's choice rests only on the stored preference, the
 * network state and the backend's answer.
 */
package com.draralor

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.draralor.activity.LoginActivity
import com.draralor.activity.MainActivity
import com.draralor.activity.RegisterActivity
import com.draralor.activity.SplashScreenActivity
import com.draralor.app.Config
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J1 start, J2 sign in, J3 register, J15 logout. */
class SignInTest : Jobs() {
    @Test
    fun startWithoutTokenOpensLogin() {
        val splash = launch()
        assertTrue(splash is SplashScreenActivity)
        assertTrue(next<Activity>(splash) is LoginActivity)
    }

    @Test
    fun startOfflineShowsSnackbarAndStays() {
        // Offline is set before the launch, so the splash screen's very first check fails.
        offline()
        val splash = launch()
        val snackbar = splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("No internet connection found.", snackbar.text.toString())
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun startWithStoredTokenOpensMainWithUser() {
        storeToken("kept@shop.io")
        // Clearing the in-memory token leaves only the stored copy, so the start must load it and
        // fetch the user.
        Config.token = ""
        assertTrue(next<Activity>(launch()) is MainActivity)
        assertEquals("kept@shop.io", Config.currentUser.email)
    }

    @Test
    fun startWithRefusedTokenShowsMessageAndOpensLogin() {
        // An unknown token in the preferences makes the backend refuse the user call; the app
        // shows that message and opens login.
        prefs.edit().putString("token", "ended").commit()
        assertTrue(next<Activity>(launch()) is LoginActivity)
        assertEquals("Unauthenticated.", toast)
    }

    @Test
    fun signInKeepsTokenAndOpensMain() {
        val main = signIn<Activity>("ann@shop.io")
        assertTrue(main is MainActivity)
        // The token is kept both in Config and in the preferences, with the same value.
        assertEquals(Config.token, prefs.getString("token", ""))
        assertTrue(Config.token.isNotEmpty())
    }

    @Test
    fun signInChecksFieldsAndPassword() {
        register("bob@shop.io")
        val login = next<LoginActivity>(launch())
        tap(login.btnLogin)
        // Empty fields are flagged before any call, so no toast appears.
        assertEquals("Required", login.etEmail.error)
        assertEquals("Required", login.etPass.error)
        assertNull(toast)
        login.etEmail.setText("bob@shop.io")
        login.etPass.setText("wrong")
        tap(login.btnLogin)
        // A wrong password clears the field errors and shows the backend's message, and no screen
        // opens.
        assertNull(login.etEmail.error)
        assertEquals("Wrong email or password.", toast)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun registerThenSignIn() {
        val login = next<LoginActivity>(launch())
        tap(login.btnRegisterNow)
        val register = next<RegisterActivity>(login)
        register.findViewById<EditText>(R.id.etEmail).setText("new@shop.io")
        register.findViewById<EditText>(R.id.etPass).setText("secret")
        tap(register.findViewById(R.id.btnRegister))
        assertEquals("Register success. You can login!", toast)
        assertTrue(register.isFinishing)
        // Logging in with the new account through the API shows that the registration reached the
        // backend.
        assertEquals(200, api.login("new@shop.io", "secret").blockingGet().code)
    }

    @Test
    fun registerChecksFieldsTakenEmailAndGoesBack() {
        register("taken@shop.io")
        // Opened directly from its intent; this case only checks that going back finishes it.
        val register = open<RegisterActivity>(Intent(app, RegisterActivity::class.java))
        val email = register.findViewById<EditText>(R.id.etEmail)
        tap(register.findViewById(R.id.btnRegister))
        assertEquals("Required", email.error)
        assertEquals("Required", register.findViewById<EditText>(R.id.etPass).error)
        assertNull(toast)
        // The email was registered at the start of the case, so this attempt must fail.
        email.setText("taken@shop.io")
        register.findViewById<EditText>(R.id.etPass).setText("other")
        tap(register.findViewById(R.id.btnRegister))
        assertEquals("The email has already been taken.", toast)
        assertFalse(register.isFinishing)
        tap(register.findViewById(R.id.btnBackToLogin))
        assertTrue(register.isFinishing)
    }

    @Test
    fun logoutAsksThenEndsTheSession() {
        val main = signIn<MainActivity>("out@shop.io")
        val token = Config.token
        tap(main.btnLogout)
        // Cancelling keeps the session: main stays open and the token stays stored.
        answer(false)
        assertFalse(main.isFinishing)
        assertEquals(token, prefs.getString("token", ""))
        tap(main.btnLogout)
        answer(true)
        assertEquals("You're logged out...", toast)
        assertEquals("", prefs.getString("token", ""))
        // The test's own call with the current session now gets a 401.
        assertEquals(401, api.getUser().blockingGet().code)
        // Main starts another screen, which in turn starts login.
        assertTrue(next<Activity>(next<Activity>(main)) is LoginActivity)
    }
}
