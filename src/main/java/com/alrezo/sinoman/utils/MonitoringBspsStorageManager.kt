/*
 * Keeps a list of MonitoringBspsData records as one JSON string under a single SharedPreferences
 * key. Each write reads the whole list through getMonitoringList, changes it in memory and
 * rewrites all of the JSON. Records are matched only by id.
 */
package com.alrezo.sinoman.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alrezo.sinoman.model.MonitoringBspsData

class MonitoringBspsStorageManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("monitoring_bsps_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_MONITORING_LIST = "monitoring_bsps_list"
    }

    fun saveMonitoringData(data: MonitoringBspsData) {
        val currentList = getMonitoringList().toMutableList()
        // indexOfFirst gives -1 when no record has this id, so the data is appended; otherwise the
        // first match is replaced in place and the list order is kept.
        val index = currentList.indexOfFirst { it.id == data.id }

        if (index != -1) {
            // Update existing data
            currentList[index] = data
        } else {
            // Add new data
            currentList.add(data)
        }

        val json = gson.toJson(currentList)
        prefs.edit().putString(KEY_MONITORING_LIST, json).apply()
    }

    fun getMonitoringList(): List<MonitoringBspsData> {
        // A missing key, as after clearAllMonitoringData, yields an empty list.
        val json = prefs.getString(KEY_MONITORING_LIST, null)
        return if (json != null) {
            val type = object : TypeToken<List<MonitoringBspsData>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    fun getMonitoringDataById(id: String): MonitoringBspsData? {
        return getMonitoringList().find { it.id == id }
    }

    fun deleteMonitoringData(id: String) {
        // Drops every record with this id; the list is rewritten even when nothing matched.
        val currentList = getMonitoringList().filterNot { it.id == id }
        val json = gson.toJson(currentList)
        prefs.edit().putString(KEY_MONITORING_LIST, json).apply()
    }

    fun clearAllMonitoringData() {
        prefs.edit().remove(KEY_MONITORING_LIST).apply()
    }
}
