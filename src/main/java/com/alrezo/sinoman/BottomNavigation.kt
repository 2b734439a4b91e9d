package com.alrezo.sinoman

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The citizen's bottom navigation, handled as BeforeProfileActivity handles it: each tab starts its
 * screen and finishes this one; the Form tab opens FormPage2Activity once a registration was submitted.
 */
fun Activity.setupBottomNavigation(bottomNavigation: BottomNavigationView, currentItemId: Int) {
    bottomNavigation.selectedItemId = currentItemId
    bottomNavigation.setOnItemSelectedListener { item ->
        if (item.itemId == currentItemId) return@setOnItemSelectedListener true
        val screen = when (item.itemId) {
            R.id.nav_home -> DashboardActivity::class.java
            R.id.nav_notifications -> NotificationsActivity::class.java
            R.id.nav_form -> if (getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                    .getBoolean("has_submitted_application", false)) FormPage2Activity::class.java else FormActivity::class.java
            R.id.nav_help -> HelpActivity::class.java
            R.id.nav_profile -> BeforeProfileActivity::class.java
            else -> return@setOnItemSelectedListener false
        }
        startActivity(Intent(this, screen))
        finish()
        true
    }
}
