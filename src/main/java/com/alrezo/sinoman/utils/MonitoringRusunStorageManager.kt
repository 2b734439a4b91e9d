package com.alrezo.sinoman.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alrezo.sinoman.model.MonitoringRusunData

/**
 * Helper class to manage local storage of MonitoringRusunData
 */
class MonitoringRusunStorageManager(context: Context) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        // Separate preferences file from MonitoringBspsStorageManager, so clearing one never
        // touches the other.
        private const val PREF_NAME = "monitoring_rusun_prefs"
        private const val KEY_MONITORING_DATA = "monitoring_rusun_data"
    }

    /**
     * Save a MonitoringRusunData object to SharedPreferences as a JSON string
     */
    fun saveMonitoringRusunData(data: MonitoringRusunData) {
        // Get existing list
        val existingList = getMonitoringRusunDataList().toMutableList()

        // Check if we're updating an existing record or adding a new one
        val existingIndex = existingList.indexOfFirst { it.id == data.id }
        // Only the first matching id is replaced; duplicates already stored stay.
        if (existingIndex != -1) {
            // Update existing record
            existingList[existingIndex] = data
        } else {
            // Add new record
            existingList.add(data)
        }

        // Sort by timestamp (most recent first)
        if (existingList.size > 1) {
            // Stable sort, so entries with equal createdAt keep their prior order; a replaced
            // record moves to the position of its new createdAt.
            existingList.sortByDescending { it.createdAt }
        }

        // Save updated list
        val jsonString = gson.toJson(existingList)
        sharedPreferences.edit().putString(KEY_MONITORING_DATA, jsonString).apply()
    }

    /**
     * Retrieve all saved MonitoringRusunData objects from SharedPreferences
     */
    fun getMonitoringRusunDataList(): List<MonitoringRusunData> {
        val jsonString = sharedPreferences.getString(KEY_MONITORING_DATA, null)
        // Null means nothing saved yet or cleared, read as an empty list.
        return if (jsonString != null) {
            val type = object : TypeToken<List<MonitoringRusunData>>() {}.type
            gson.fromJson(jsonString, type)
        } else {
            emptyList()
        }
    }

    /**
     * Get a specific MonitoringRusunData by its ID
     */
    fun getMonitoringRusunData(id: String): MonitoringRusunData? {
        return getMonitoringRusunDataList().find { it.id == id }
    }

    /**
     * Delete a MonitoringRusunData by its ID
     */
    fun deleteMonitoringRusunData(id: String) {
        val existingList = getMonitoringRusunDataList().toMutableList()
        // Removes every entry with this id, and storage is written only when at least one was
        // removed.
        val removed = existingList.removeIf { it.id == id }

        if (removed) {
            val jsonString = gson.toJson(existingList)
            sharedPreferences.edit().putString(KEY_MONITORING_DATA, jsonString).apply()
        }
    }

    /**
     * Clear all saved MonitoringRusunData objects
     */
    fun clearAllMonitoringRusunData() {
        sharedPreferences.edit().remove(KEY_MONITORING_DATA).apply()
    }
}
