/*
 * Keeps the logged-in user's token and profile in the private "auth_prefs" SharedPreferences. This
 * file is separate from TokenManager's "sinoman_prefs", which ApiClient reads. The user is stored
 * as Gson JSON and deserialized again on every read, so the role and location getters each parse
 * it afresh. saveUserSession must run before isLoggedIn can return true, and clearSession wipes
 * every key in the file.
 */
package com.alrezo.sinoman.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.alrezo.sinoman.api.models.User
import java.util.Date

class SessionManager(context: Context) {
    private val TAG = "SessionManager"
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveUserSession(token: String, user: User) {
        val editor = sharedPreferences.edit()
        editor.putString("auth_token", token)
        editor.putString("user_data", gson.toJson(user))
        editor.putBoolean("is_logged_in", true)
        editor.putLong("last_login_time", Date().time)
        // apply writes to disk asynchronously but updates the in-memory values at once, so reads
        // made right after see the new session.
        editor.apply()

        Log.d(TAG, "User session saved for: ${user.name}")
    }
    
    // Update data user saja tanpa mengubah token
    fun updateUserData(user: User) {
        val editor = sharedPreferences.edit()
        editor.putString("user_data", gson.toJson(user))
        editor.apply()
        
        Log.d(TAG, "User data updated for: ${user.name}")
    }

    /**
     * All three values must be present. updateUserData alone sets user_data but not the flag or
     * the token, so it never makes this true.
     */
    fun isLoggedIn(): Boolean {
        val isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false)
        val hasToken = sharedPreferences.getString("auth_token", null) != null
        val hasUserData = sharedPreferences.getString("user_data", null) != null

        Log.d(TAG, "isLoggedIn: $isLoggedIn, token: ${hasToken}, userData: ${hasUserData}")
        return isLoggedIn && hasToken && hasUserData
    }

    fun getToken(): String? {
        return sharedPreferences.getString("auth_token", null)
    }

    /**
     * Returns null when no user JSON is stored, for example after clearSession; otherwise it
     * deserializes a new User object on each call.
     */
    fun getUser(): User? {
        val userData = sharedPreferences.getString("user_data", null)
        return if (userData != null) {
            gson.fromJson(userData, User::class.java)
        } else {
            null
        }
    }

    fun getUserRole(): String? {
        val user = getUser()
        val role = user?.role
        Log.d(TAG, "Retrieved user role: $role")
        return role
    }

    /**
     * Milliseconds since the epoch, written by saveUserSession. It is 0 when no session was ever
     * saved or after clearSession.
     */
    fun getLastLoginTime(): Long {
        return sharedPreferences.getLong("last_login_time", 0L)
    }

    fun clearSession() {
        Log.d(TAG, "Clearing session data")
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }
    
    fun getPadukuhan(): String? {
        return getUser()?.padukuhan
    }
    
    fun getKelurahan(): String? {
        return getUser()?.kelurahan
    }
    
    fun getKapanewon(): String? {
        return getUser()?.kapanewon
    }

}
