/*
 * Each refresh reads the full list from Notification.getNotifications, wraps it in a new
 * NotificationAdapter and shows either the list or the empty message. onCreate refreshes once, and
 * each menu action refreshes after it changes the store. The adapter only reads the list it was
 * given. The bottom navigation is set up with nav_notifications passed as this screen's item.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alrezo.sinoman.model.Notification

/**
 * Lists the notifications that model.Notification stores on the device, with mark-all-read and
 * clear-all in the menu.
 */
class NotificationsActivity : AppCompatActivity() {

    private lateinit var notificationsRecyclerView: RecyclerView
    private lateinit var emptyNotificationsTextView: TextView
    private lateinit var bottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Notifikasi"

        notificationsRecyclerView = findViewById(R.id.notificationsRecyclerView)
        emptyNotificationsTextView = findViewById(R.id.emptyNotificationsTextView)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // Gives a vertical list; without a layout manager the RecyclerView shows no rows.
        notificationsRecyclerView.layoutManager = LinearLayoutManager(this)

        showNotifications()
        setupBottomNavigation(bottomNavigation, R.id.nav_notifications)
    }

    /**
     * Sets a new adapter instead of notifying the old one, so each refresh shows the store's
     * current state, read flags included.
     */
    private fun showNotifications() {
        val notifications = Notification.getNotifications(this)
        notificationsRecyclerView.adapter = NotificationAdapter(notifications)

        // Both branches set both views, so the visible state never depends on what an earlier
        // refresh left behind.
        if (notifications.isEmpty()) {
            emptyNotificationsTextView.visibility = View.VISIBLE
            notificationsRecyclerView.visibility = View.GONE
        } else {
            emptyNotificationsTextView.visibility = View.GONE
            notificationsRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Returning true makes the inflated items appear in the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notifications_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_mark_all_read -> {
                // The store is changed first and the list read afterwards; the reverse order would
                // redraw the old unread indicators.
                Notification.markAllAsRead(this)
                showNotifications()
                true
            }
            R.id.action_clear_all -> {
                // Same order as mark-all-read: change the store, then reload the list.
                Notification.clearAllNotifications(this)
                showNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private class NotificationAdapter(
        private val notifications: List<Notification>
    ) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleTextView: TextView = view.findViewById(R.id.notificationTitleTextView)
            val messageTextView: TextView = view.findViewById(R.id.notificationMessageTextView)
            val timeTextView: TextView = view.findViewById(R.id.notificationTimeTextView)
            val unreadIndicator: View = view.findViewById(R.id.unreadIndicator)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
            return NotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            val notification = notifications[position]
            holder.titleTextView.text = notification.title
            holder.messageTextView.text = notification.message
            // The timestamp is read as epoch milliseconds and shown relative to now, for example
            // as a few minutes ago.
            holder.timeTextView.text = DateUtils.getRelativeTimeSpanString(notification.timestamp)
            // Both states are set on every bind because holders are recycled; setting only one
            // would leave a stale dot on a reused row.
            holder.unreadIndicator.visibility = if (notification.isRead) View.GONE else View.VISIBLE
        }

        override fun getItemCount() = notifications.size
    }
}
