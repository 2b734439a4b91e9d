/*
 * Shows the user's registrations from FormRepository.fetchFormSubmissions and reloads them on
 * every onResume, so changes made in other screens appear on return. The list object is shared
 * with RegistrationsAdapter, so it is changed in place and each change is followed by
 * notifyDataSetChanged and updateEmptyView. The adapter's callback leads to a confirmation dialog
 * and then to the server delete. The new-registration button clears the saved FormData draft
 * before opening FormActivity.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.alrezo.sinoman.api.models.SubmissionListItem
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

/**
 * Lists the user's registrations from the server, lets a rejected one be deleted and starts a new
 * one through FormActivity.
 */
class FormPage2Activity : AppCompatActivity() {

    private lateinit var registrationsRecyclerView: RecyclerView
    private lateinit var emptyRegistrationsTextView: TextView
    private lateinit var buttonBuatPendaftaranBaru: MaterialButton
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var registrationsAdapter: RegistrationsAdapter
    private lateinit var formRepository: FormRepository
    /**
     * Handed to the adapter by reference, so it must be mutated in place, never reassigned.
     */
    private val registrations = mutableListOf<SubmissionListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_page2)

        formRepository = FormRepository(applicationContext)

        registrationsRecyclerView = findViewById(R.id.registrationsRecyclerView)
        emptyRegistrationsTextView = findViewById(R.id.emptyRegistrationsTextView)
        buttonBuatPendaftaranBaru = findViewById(R.id.buttonBuatPendaftaranBaru)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Pendaftaran Saya"

        buttonBuatPendaftaranBaru.setOnClickListener {
            // Clearing first makes the new registration start from an empty draft instead of the
            // last one saved.
            FormData.clear(this)
            startActivity(Intent(this, FormActivity::class.java))
        }

        registrationsAdapter = RegistrationsAdapter(registrations) { registration ->
            showDeleteConfirmationDialog(registration)
        }
        registrationsRecyclerView.layoutManager = LinearLayoutManager(this)
        registrationsRecyclerView.adapter = registrationsAdapter

        setupBottomNavigation(bottomNavigation, R.id.nav_form)
    }

    /**
     * onResume also runs right after onCreate, so the first load happens here too.
     */
    override fun onResume() {
        super.onResume()
        loadRegistrationsFromServer()
    }

    private fun loadRegistrationsFromServer() {
        lifecycleScope.launch {
            when (val result = formRepository.fetchFormSubmissions()) {
                is NetworkResult.Success -> {
                    // The list is replaced as a whole, so items no longer on the server drop out.
                    registrations.clear()
                    registrations.addAll(result.data)
                    registrationsAdapter.notifyDataSetChanged()
                    updateEmptyView()
                }
                is NetworkResult.Error -> {
                    // An empty list also arrives here, as "Belum ada pendaftaran.".
                    Toast.makeText(this@FormPage2Activity, result.message, Toast.LENGTH_LONG).show()
                    // On error the list keeps what it last held, so a failed reload leaves earlier
                    // items showing.
                    updateEmptyView()
                }
                else -> {}
            }
        }
    }

    private fun showDeleteConfirmationDialog(registration: SubmissionListItem) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Pendaftaran")
            .setMessage("Hapus pendaftaran yang ditolak ini? Setelah itu Anda dapat membuat pendaftaran baru.")
            .setPositiveButton("Ya") { _, _ ->
                deleteRejectedRegistration(registration)
            }
            .setNegativeButton("Tidak", null)
            .show()
    }

    private fun deleteRejectedRegistration(registration: SubmissionListItem) {
        lifecycleScope.launch {
            // The delete call takes no argument; the item passed in only decides what is removed
            // from the local list.
            when (val result = formRepository.deleteRejectedRegistration()) {
                is NetworkResult.Success -> {
                    // Removed here too, because a reload of an empty list comes back as an Error
                    // and would leave the item on screen.
                    registrations.remove(registration)
                    registrationsAdapter.notifyDataSetChanged()
                    updateEmptyView()
                    Toast.makeText(this@FormPage2Activity, "Pendaftaran berhasil dihapus", Toast.LENGTH_SHORT).show()
                }
                is NetworkResult.Error -> {
                    Toast.makeText(this@FormPage2Activity, result.message, Toast.LENGTH_LONG).show()
                }
                else -> {}
            }
        }
    }

    /**
     * Called after every load and delete, so exactly one of the two views is visible.
     */
    private fun updateEmptyView() {
        if (registrations.isEmpty()) {
            emptyRegistrationsTextView.visibility = View.VISIBLE
            registrationsRecyclerView.visibility = View.GONE
        } else {
            emptyRegistrationsTextView.visibility = View.GONE
            registrationsRecyclerView.visibility = View.VISIBLE
        }
    }
}
