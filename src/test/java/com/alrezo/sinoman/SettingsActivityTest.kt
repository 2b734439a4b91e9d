/*
 * Exercises SettingsActivity under Robolectric on three fronts: the four notification switches,
 * the change-password dialog and the update check. The switch tests cover the switches' saved
 * values and the system notification setting, while the dialog is tested against the backend that
 * TestBackend starts. Switch states are read as short strings, so a whole screen is compared in
 * one assertion. A fresh start<SettingsActivity>() is used whenever a test needs to see what was
 * saved rather than what one instance shows. Password changes are made on the backend shared by
 * the whole JVM, so they remain for any later test.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.UserScreens.toast
import com.alrezo.sinoman.api.repository.AuthRepository
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings: notification switches, password change against the stand-in, update check. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    companion object {
        /**
         * The first read of TestBackend.stub starts the backend and sets its base URL property
         * before any screen in this class starts.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * The master comes first, so index 0 in every state() assertion is the master switch.
     */
    private val switches = listOf(R.id.masterNotificationSwitch, R.id.registrationNotificationSwitch,
        R.id.dataCompletionNotificationSwitch, R.id.generalNotificationSwitch)

    /** Each switch as "on"/"off", and "-" when it can't be changed. */
    private fun SettingsActivity.state() = switches.map { id ->
        findViewById<SwitchCompat>(id).let { (if (it.isChecked) "on" else "off") + (if (it.isEnabled) "" else "-") }
    }

    /**
     * performClick toggles the switch and runs its listeners as a tap would.
     */
    private fun SettingsActivity.flip(id: Int) = findViewById<SwitchCompat>(id).performClick()

    @Test
    fun theSwitchesPersistAndFollowTheSystemSetting() {
        val a = start<SettingsActivity>()
        assertEquals(listOf("on", "on", "on", "on"), a.state())
        a.flip(R.id.registrationNotificationSwitch)
        // A fresh screen reads the saved values, so this shows the registration flip was stored.
        assertEquals(listOf("on", "off", "on", "on"), start<SettingsActivity>().state())

        a.flip(R.id.masterNotificationSwitch)
        // With the master off on the same screen, the other switches keep their ticks but can no
        // longer be changed.
        assertEquals(listOf("off", "off-", "on-", "on-"), a.state())
        val b = start<SettingsActivity>() // with the master off, the others are not loaded
        assertEquals(listOf("off", "off-", "off-", "off-"), b.state())
        b.flip(R.id.masterNotificationSwitch)
        // Turning the master back on restores the saved values, with registration still off, so
        // turning the master off did not overwrite them.
        assertEquals(listOf("on", "off", "on", "on"), b.state())
        assertEquals(listOf("on", "off", "on", "on"), start<SettingsActivity>().state())

        // Turned off in the system: the master shows off. Also off in the app, turning it on asks for the permission.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        // The app's own master value is still on here; only the system setting is off.
        assertEquals(listOf("off", "off-", "off-", "off-"), start<SettingsActivity>().state())
        // b still shows on, so this flip saves the app's master as off too.
        b.flip(R.id.masterNotificationSwitch)
        val c = start<SettingsActivity>()
        assertEquals(listOf("off", "off-", "off-", "off-"), c.state())
        c.flip(R.id.masterNotificationSwitch)
        // The permission request made by c's flip, as Robolectric recorded it.
        val asked = shadowOf(c).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Until the permission answer arrives, the master stays off.
        assertEquals("off", c.state()[0])
        // Granted: the master the user turned on shows on.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(true)
        // Delivers the grant with the same request code, as the system would, after notifications
        // are enabled again.
        c.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("on", "off", "on", "on"), c.state())
    }

    /** Opens the change-password dialog once and fills and saves it on each call. */
    private class PasswordDialog(a: SettingsActivity) {
        init { a.findViewById<View>(R.id.changePasswordButton).performClick() }
        /**
         * The init click must come first: Kotlin runs init blocks and property initializers in
         * declaration order, so reading the latest dialog before the click would get whatever
         * dialog was shown earlier.
         */
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        /**
         * Fails at once through !! if the id is not in this dialog's layout.
         */
        fun layout(id: Int) = dialog.findViewById<TextInputLayout>(id)!!
        fun save(current: String, new: String, confirm: String) {
            // Each call overwrites all three fields, so the same dialog can be submitted again
            // with new values.
            listOf(R.id.currentPasswordEditText to current, R.id.newPasswordEditText to new, R.id.confirmPasswordEditText to confirm)
                .forEach { (id, value) -> dialog.findViewById<EditText>(id)!!.setText(value) }
            dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        }
    }

    @Test
    fun changingThePasswordShowsTheStandInsErrorsAndThenLetsTheNewOneLogIn() {
        // Logs in through AuthRepository so the password change is made for this user.
        loginAs("warga@sinoman.test")
        val d = PasswordDialog(start<SettingsActivity>())
        d.save("salah12345", "password456", "password456")
        // Waits because this error comes back from the backend: Backend.changePassword adds it
        // under current_password when the given password differs from the stored one.
        waitUntil { d.layout(R.id.currentPasswordLayout).error == "Password saat ini salah" }

        // A mismatched confirmation is refused on the phone, before the stand-in is asked.
        d.save("password123", "password456", "password457")
        // Read without waiting, because this error is set on the phone at once.
        assertEquals("Konfirmasi kata sandi tidak cocok", d.layout(R.id.confirmPasswordLayout).error)
        // The earlier current-password error is cleared by this submission.
        assertEquals(null, d.layout(R.id.currentPasswordLayout).error)
        // The backend's password is unchanged after the refused submission.
        assertEquals("password123", TestBackend.stub.findUser("warga@sinoman.test")!!.password)

        d.save("password123", "password456", "password456")
        waitUntil { toast() == "Password berhasil diubah" }
        // A successful change closes the dialog.
        assertTrue(!d.dialog.isShowing)
        // The old password now fails in Backend.login. That failure also counts toward the
        // five-failure lockout for this address, which the next successful login resets.
        assertTrue(runBlocking { AuthRepository(app).login("warga@sinoman.test", "password123") }.isFailure)
        // loginAs throws through getOrThrow if the new password is refused, so this line is the
        // assertion.
        loginAs("warga@sinoman.test", "password456")
    }

    @Test
    fun checkForUpdateReportsTheLatestVersionOrOpensTheUpdateScreen() {
        val a = start<SettingsActivity>()
        assertEquals("Versi 2.50.10", a.text(R.id.appVersionText))
        a.findViewById<View>(R.id.checkUpdateButton).performClick()
        // Only the seeded versions exist here, and Backend.checkUpdate offers an update only when
        // the newest version code is above the installed one, so nothing is offered.
        waitUntil { toast() == "Aplikasi Anda sudah versi terbaru" }

        // Version 13 is now the newest; because the update is offered, the installed code must be
        // below 13.
        TestBackend.stub.addVersion(13, "2.51.0")
        a.findViewById<View>(R.id.checkUpdateButton).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val update = shadowOf(a).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, update.component!!.className)
        // The defaults 0 and true differ from the expected values, so each extra must have been
        // put.
        assertEquals(listOf<Any?>(13, "2.51.0", false), listOf(update.getIntExtra("version_code", 0),
            update.getStringExtra("version_name"), update.getBooleanExtra("is_mandatory", true)))
        // Backend.addVersion stores the file at downloads/sinoman-<name>.apk and versionJson makes
        // the URL absolute, so only the end is compared.
        assertTrue(update.getStringExtra("download_url")!!.endsWith("/downloads/sinoman-2.51.0.apk"))
    }
}
