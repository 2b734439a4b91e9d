/*
 * Each change reads the whole stored list, builds a new list and writes it back as one string
 * under a single key. Each read decodes that string again.
 */
package com.alrezo.sinoman.model

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.UUID

/**
 * A notification kept on the device, for the notifications screen. The companion keeps the list
 * as Gson JSON in its own preferences file, newest first.
 */
data class Notification(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val type: String
) {
    companion object {
        private const val PREF_NAME = "notifications_prefs"
        private const val KEY_NOTIFICATIONS = "notifications_list"

        fun addNotification(context: Context, title: String, message: String, type: String): Notification {
            val notification = Notification(title = title, message = message, type = type)
            // Putting the new item in front keeps the newest first: with two stored, the new one
            // becomes index 0 of three.
            saveNotifications(context, listOf(notification) + getNotifications(context))
            return notification
        }

        fun getNotifications(context: Context): List<Notification> {
            val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_NOTIFICATIONS, null)
            // A missing key, as after clearAllNotifications, gives an empty list.
            return if (json != null) {
                // The anonymous TypeToken keeps the element type, so Gson builds Notification
                // objects.
                val type = object : TypeToken<List<Notification>>() {}.type
                Gson().fromJson(json, type)
            } else {
                emptyList()
            }
        }

        fun markAllAsRead(context: Context) {
            // copy keeps each id, timestamp and the order, and changes only isRead.
            saveNotifications(context, getNotifications(context).map { it.copy(isRead = true) })
        }

        fun clearAllNotifications(context: Context) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_NOTIFICATIONS).apply()
        }

        private fun saveNotifications(context: Context, notifications: List<Notification>) {
            // apply writes in the background but updates the in-memory preferences at once, so the
            // next getNotifications already sees this list.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_NOTIFICATIONS, Gson().toJson(notifications)).apply()
        }
    }
}
