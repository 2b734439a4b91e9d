/*
 * Follows a registration status change made by an admin through to the citizen's notifications
 * screen. adminSetsStatusThenAppStarts logs in as a lurah and updates the RTLH registration
 * through AdminDataRepository. It then switches back to the citizen, starts MainActivity, and
 * waits for the status refresh to reach user_prefs. The test reads the first notification row,
 * marks all as read and clears them. Last, it turns off the registration switch so a second change
 * adds no notification.
 */
package com.alrezo.sinoman

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.model.Notification
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A registration status changed by an admin on the stand-in reaches the notifications screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /** A lurah sets RTLH-00001's status on the stand-in, then the citizen starts the app again. */
    private fun adminSetsStatusThenAppStarts(status: String) {
        loginAs("lurah.caturtunggal@sinoman.test")
        // Registration 1 is updated, and the assertion fails the test on any backend answer other
        // than Success.
        assertTrue(runBlocking { AdminDataRepository(app).updateRtlhStatus(1, status) } is NetworkResult.Success)
        loginAs("warga@sinoman.test")
        start<MainActivity>()
        // Maps the status to the number stored in verification_status: APPROVED gives 1 and any
        // other status gives 2.
        val expected = if (status == "APPROVED") 1 else 2
        // 0 is Context.MODE_PRIVATE. Waiting for the stored number means the launch has processed
        // the new status before notifications are checked.
        waitUntil { app.getSharedPreferences("user_prefs", 0).getInt("verification_status", -1) == expected }
    }

    /**
     * Returns null until the RecyclerView has laid out its first row, so callers poll it.
     */
    private fun NotificationsActivity.row(): View? =
        findViewById<RecyclerView>(R.id.notificationsRecyclerView).findViewHolderForAdapterPosition(0)?.itemView

    @Test
    fun anApprovalIsListedThenMarkedReadAndCleared() {
        loginAs("warga@sinoman.test")
        val dashboard = start<DashboardActivity>()
        // Before any change, the dashboard shows the registration as under verification and the
        // notifications screen shows its empty text.
        waitUntil { dashboard.text(R.id.verificationStatusTextView) == "Proses Verifikasi" }
        assertEquals(View.VISIBLE, start<NotificationsActivity>().findViewById<View>(R.id.emptyNotificationsTextView).visibility)

        adminSetsStatusThenAppStarts("APPROVED")
        val a = start<NotificationsActivity>()
        waitUntil { a.row() != null }
        val row = a.row()!!
        assertEquals(listOf("Status Pendaftaran", "Status pendaftaran RTLH-00001 telah diperbarui."),
            listOf(R.id.notificationTitleTextView, R.id.notificationMessageTextView).map { row.findViewById<android.widget.TextView>(it).text.toString() })
        // A new notification starts out unread.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.unreadIndicator).visibility)
        assertEquals(1, a.findViewById<RecyclerView>(R.id.notificationsRecyclerView).adapter!!.itemCount)

        shadowOf(a).clickMenuItem(R.id.action_mark_all_read)
        // Marking as read updates the row asynchronously, so its indicator is polled until hidden.
        waitUntil { a.row()?.findViewById<View>(R.id.unreadIndicator)?.visibility == View.GONE }

        shadowOf(a).clickMenuItem(R.id.action_clear_all)
        // Clearing is checked at once, and it empties the stored notifications as well as the
        // list.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyNotificationsTextView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.notificationsRecyclerView).visibility)
        assertTrue(Notification.getNotifications(app).isEmpty())

        // With the registration switch off in the settings, the next change is stored but not listed.
        start<SettingsActivity>().findViewById<SwitchCompat>(R.id.registrationNotificationSwitch).performClick()
        adminSetsStatusThenAppStarts("REJECTED")
        // The helper has already waited for the new status to be stored, so the empty list is
        // checked after the change was processed.
        assertTrue(Notification.getNotifications(app).isEmpty())
    }
}
