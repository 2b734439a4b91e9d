package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Chooses the assistance type of a new registration and hands on to its form.
 */
class AdminFormActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Pendaftaran Baru"

        val assistanceTypeRadioGroup = findViewById<RadioGroup>(R.id.assistanceTypeRadioGroup)

        findViewById<Button>(R.id.nextButton).setOnClickListener {
            val formActivity = when (assistanceTypeRadioGroup.checkedRadioButtonId) {
                R.id.houseAssistanceRadioButton -> AdminFormRtlhActivity::class.java
                R.id.apartmentAssistanceRadioButton -> AdminFormRusunActivity::class.java
                else -> {
                    Toast.makeText(this, "Pilih jenis bantuan", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            startActivity(Intent(this, formActivity))
            // The form returns straight to the list of registrations, not to this choice.
            finish()
        }
    }

    /**
     * The up arrow behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
