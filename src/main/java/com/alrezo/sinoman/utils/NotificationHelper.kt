/*
 * Static helpers for two separate jobs: registering three notification channels with the system,
 * and reading or writing in-app notification switches in a private SharedPreferences file. The
 * system-level state is checked through NotificationManagerCompat and changed on the system
 * settings screen. isNotificationsEnabled and the per-type switches only read stored booleans,
 * which default to true when unset. The per-type methods take a raw key string, and the three key
 * getters expose the private key names so callers pass matching keys.
 */
package com.alrezo.sinoman.utils

import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.alrezo.sinoman.R

/**
 * Helper class for managing notifications and notification settings
 */
class NotificationHelper {
    companion object {
        // Notification channel IDs
        const val CHANNEL_GENERAL = "channel_general"
        /**
         * These ids are given to NotificationChannel below, and a notification must use the same
         * string to be posted to that channel.
         */
        const val CHANNEL_REGISTRATION = "channel_registration"
        const val CHANNEL_DATA_COMPLETION = "channel_data_completion"

        // Preference keys
        private const val PREF_NAME = "notification_preferences"
        /**
         * This is the master switch. It is stored apart from the per-type keys below, and
         * isNotificationTypeEnabled does not consult it.
         */
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_REGISTRATION_NOTIFICATIONS = "registration_notifications"
        private const val KEY_DATA_COMPLETION_NOTIFICATIONS = "data_completion_notifications"
        private const val KEY_GENERAL_NOTIFICATIONS = "general_notifications"

        /**
         * Create the app's notification channels
         */
        fun createNotificationChannels(context: Context) {
            // Creating a channel whose id already exists only updates its name and description, so
            // repeated calls do not duplicate channels.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

            // General notification channel
            val generalChannel = NotificationChannel(
                CHANNEL_GENERAL,
                context.getString(R.string.notification_channel_general),
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.notification_channel_general_desc)
            }

            // Registration notification channel
            val registrationChannel = NotificationChannel(
                CHANNEL_REGISTRATION,
                context.getString(R.string.notification_channel_registration),
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // Of the three channels only this one uses IMPORTANCE_HIGH; once it is created,
                // the user can change its importance in system settings.
                description = context.getString(R.string.notification_channel_registration_desc)
            }

            // Data completion notification channel
            val dataCompletionChannel = NotificationChannel(
                CHANNEL_DATA_COMPLETION,
                context.getString(R.string.notification_channel_data_completion),
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Names and descriptions are resolved from resources when this runs, so a locale
                // change shows only after the method is called again.
                description = context.getString(R.string.notification_channel_data_completion_desc)
            }

            // Register the channels
            notificationManager.createNotificationChannel(generalChannel)
            notificationManager.createNotificationChannel(registrationChannel)
            notificationManager.createNotificationChannel(dataCompletionChannel)
        }

        /**
         * Check if notifications are enabled
         */
        fun areNotificationsEnabled(context: Context): Boolean {
            // Reflects the system-level setting for the whole app, not the stored in-app flag read
            // by isNotificationsEnabled.
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        /**
         * Open notification settings for the app
         */
        fun openNotificationSettings(context: Context) {
            val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // With EXTRA_APP_PACKAGE set to this package, the settings screen opens on this
                // app's notification page.
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
            context.startActivity(intent)
        }

        /**
         * Get whether notifications are enabled in the app settings
         */
        fun isNotificationsEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Defaults to true, so a fresh install counts as enabled until false is stored through
            // setNotificationsEnabled.
            return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
        }

        /**
         * Set whether notifications are enabled in the app settings
         */
        fun setNotificationsEnabled(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // apply writes to disk in the background, while a later read of the same preferences
            // file sees the new value at once.
            prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply()
        }

        /**
         * Check if a specific notification type is enabled
         */
        fun isNotificationTypeEnabled(context: Context, key: String): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Any key string is accepted and unset keys read as true; pass one of the key getters
            // below to read what setNotificationTypeEnabled wrote.
            return prefs.getBoolean(key, true)
        }

        /**
         * Set whether a specific notification type is enabled
         */
        fun setNotificationTypeEnabled(context: Context, key: String, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Writes to the same preferences file as the master switch, under the key the caller
            // supplies.
            prefs.edit().putBoolean(key, enabled).apply()
        }

        /**
         * Get preference key for registration notifications
         */
        val registrationNotificationsKey: String get() {
            // These getters return the private key constants so outside code can pass the exact
            // stored names to the per-type methods.
            return KEY_REGISTRATION_NOTIFICATIONS
        }

        /**
         * Get preference key for data completion notifications
         */
        val dataCompletionNotificationsKey: String get() {
            return KEY_DATA_COMPLETION_NOTIFICATIONS
        }

        /**
         * Get preference key for general notifications
         */
        val generalNotificationsKey: String get() {
            return KEY_GENERAL_NOTIFICATIONS
        }
    }
}
