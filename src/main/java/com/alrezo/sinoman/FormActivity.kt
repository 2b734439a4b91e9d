/*
 * Lets the citizen pick RTLH or Rusun and opens the matching registration form; with nothing
 * chosen it only shows a toast. Unlike AdminFormActivity, it does not finish itself after starting
 * the form. The bottom navigation marks the Form tab and replaces this screen when another tab is
 * picked.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Chooses the assistance type and hands on to the registration form that already exists for it
 * (AdminFormRtlhActivity or AdminFormRusunActivity).
 */
class FormActivity : AppCompatActivity() {

    private lateinit var assistanceTypeRadioGroup: RadioGroup
    private lateinit var nextButton: Button
    private lateinit var bottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Formulir Pendaftaran"

        assistanceTypeRadioGroup = findViewById(R.id.assistanceTypeRadioGroup)
        nextButton = findViewById(R.id.nextButton)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // The choice is read only when Next is tapped. With nothing checked, RadioGroup reports
        // -1, which falls to the else branch.
        nextButton.setOnClickListener {
            val intent = when (assistanceTypeRadioGroup.checkedRadioButtonId) {
                R.id.houseAssistanceRadioButton -> Intent(this, AdminFormRtlhActivity::class.java)
                R.id.apartmentAssistanceRadioButton -> Intent(this, AdminFormRusunActivity::class.java)
                else -> {
                    Toast.makeText(this, "Pilih jenis bantuan terlebih dahulu", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            // This screen stays underneath, so Back from the form returns here.
            startActivity(intent)
        }

        // Passing nav_form makes a tap on the Form tab itself do nothing.
        setupBottomNavigation(bottomNavigation, R.id.nav_form)
    }
}
