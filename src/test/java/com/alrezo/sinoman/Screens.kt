package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Small helpers for driving screens: start one, type, click, and read what it started or showed. */
val theApp: SinomanApplication get() = RuntimeEnvironment.getApplication() as SinomanApplication

inline fun <reified T : Activity> startScreen(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent ?: Intent(theApp, T::class.java)).setup().get()

fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "no click listener" }
fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun Activity.error(id: Int): String? = findViewById<TextInputLayout>(id).error?.toString()

/** Fills in and submits the login screen. */
fun logIn(email: String, password: String = "password123"): LoginActivity = startScreen<LoginActivity>().apply {
    type(R.id.emailEditText, email)
    type(R.id.passwordEditText, password)
    click(R.id.loginButton)
}

/** The next activity started by any screen (or the Application), waiting for network results if need be. */
fun started(): Intent {
    var next: Intent? = null
    waitUntil { next = shadowOf(theApp).nextStartedActivity; next != null }
    return next!!
}

val Intent.screen: String? get() = component?.shortClassName?.removePrefix(".")

/** Waits until a toast with [text] has been shown. */
fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }
