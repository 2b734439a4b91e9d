/*
 * Stores the auth token in the "sinoman_prefs" SharedPreferences, where ApiClient's interceptor
 * reads it on each request. Until init runs, prefs is null and every call quietly does nothing:
 * saves are dropped and getToken returns null.
 */
package com.alrezo.sinoman.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object TokenManager {
    private var prefs: SharedPreferences? = null
    private const val PREF_NAME = "sinoman_prefs"
    private const val TOKEN_KEY = "auth_token"
    private const val TAG = "TokenManager"

    fun init(context: Context) {
        // Only the first init takes effect; contexts passed in later calls are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    fun saveToken(token: String) {
        Log.d("TokenManager", "Menyimpan token: ***...")
        prefs?.edit()?.putString(TOKEN_KEY, token)?.apply()
    }

    fun getToken(): String? {
        val token = prefs?.getString(TOKEN_KEY, null)
        Log.d("TokenManager", "Mengambil token: ${if (token == null) "null" else "***"}...")
        return token
    }

    fun clearToken() {
        Log.d("TokenManager", "Menghapus token")
        prefs?.edit()?.remove(TOKEN_KEY)?.apply()
    }

    /**
     * An empty stored string counts as no token.
     */
    fun hasToken(): Boolean {
        return !getToken().isNullOrEmpty()
    }
}
