/*
 * Lists the form submissions fetched from the server and offers a button that opens
 * `AdminFormActivity` for a new registration. The list lives in `registrations`, which is shared
 * with the adapter. It is refilled from `FormRepository` on every `onResume`, after which
 * `updateEmptyView` shows either the list or the empty message. The up arrow and the back button
 * both start `AdminDashboardActivity` and finish this screen.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alrezo.sinoman.api.models.SubmissionListItem
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminFormPage2Activity : AppCompatActivity() {

    private lateinit var registrationsRecyclerView: RecyclerView
    private lateinit var emptyRegistrationsTextView: TextView
    private lateinit var buttonBuatPendaftaranBaru: MaterialButton
    private lateinit var registrationsAdapter: RegistrationsAdapter
    /**
     * Given to the adapter in `setupRecyclerView`; loads clear and refill this same instance
     * instead of replacing it.
     */
    private val registrations = mutableListOf<SubmissionListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form_page2)

        registrationsRecyclerView = findViewById(R.id.registrationsRecyclerView)
        emptyRegistrationsTextView = findViewById(R.id.emptyRegistrationsTextView)
        buttonBuatPendaftaranBaru = findViewById(R.id.buttonBuatPendaftaranBaru)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        buttonBuatPendaftaranBaru.setOnClickListener {
            // Runs synchronously before `startActivity`, so it finishes before the form screen is
            // created.
            FormData.clear(this)
            val intent = Intent(this, AdminFormActivity::class.java)
            startActivity(intent)
        }

        // The adapter must exist before the first load, which runs from `onResume` after
        // `onCreate`, because the load calls `notifyDataSetChanged` on it.
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen returns to the foreground, so new submissions appear after
        // coming back from the form.
        loadRegistrationsFromServer()
    }

    private fun setupRecyclerView() {
        registrationsAdapter = RegistrationsAdapter(registrations)
        registrationsRecyclerView.layoutManager = LinearLayoutManager(this)
        registrationsRecyclerView.adapter = registrationsAdapter
    }

    private fun loadRegistrationsFromServer() {
        lifecycleScope.launch {
            // Builds a new repository on each load, using the application context.
            val formRepository = FormRepository(applicationContext)
            when (val result = formRepository.fetchFormSubmissions()) {
                is NetworkResult.Success -> {
                    registrations.clear()
                    registrations.addAll(result.data)
                    registrationsAdapter.notifyDataSetChanged()
                    updateEmptyView()
                }
                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminFormPage2Activity, result.message, Toast.LENGTH_LONG).show()
                    updateEmptyView()
                }
                else -> {}
            }
        }
    }

    private fun updateEmptyView() {
        if (registrations.isEmpty()) {
            emptyRegistrationsTextView.visibility = View.VISIBLE
            registrationsRecyclerView.visibility = View.GONE
        } else {
            emptyRegistrationsTextView.visibility = View.GONE
            registrationsRecyclerView.visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Starts the dashboard with a plain intent, with no flags, then finishes this
                // screen.
                val intent = Intent(this, AdminDashboardActivity::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Same as the up arrow. `super.onBackPressed()` is not called, so the default back behaviour
     * never runs.
     */
    override fun onBackPressed() {
        val intent = Intent(this, AdminDashboardActivity::class.java)
        startActivity(intent)
        finish()
    }
}
