/*
 * Shows one BSPS record to an admin and lets them set its status to "sudah membangun" or "sudah
 * renovasi". The record's ID and name come from the launching intent; initViews binds the views
 * and click handlers, then loadBspsDetail fetches the record through AdminDataRepository inside
 * lifecycleScope and fills the text fields. Each status button asks for confirmation, sends the
 * update, and on success refetches so the shown status comes from a fresh load. Three helpers
 * switch between the progress, content and error panels, each setting the visibility of all three.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alrezo.sinoman.api.models.BspsDetailData
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminBspsDetailActivity : AppCompatActivity() {

    /**
     * Created in onCreate right after initViews; the click handlers wired there only reach it when
     * tapped, which cannot happen before onCreate returns.
     */
    private lateinit var adminDataRepository: AdminDataRepository

    // Views
    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: ScrollView
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button
    private lateinit var sudahMembangunButton: Button
    private lateinit var sudahRenovasiButton: Button

    // Data Views
    private lateinit var namaText: TextView
    private lateinit var nikText: TextView
    private lateinit var padukuhanText: TextView
    private lateinit var kelurahanText: TextView
    private lateinit var kapanewonText: TextView
    private lateinit var statusBspsText: TextView

    /**
     * Stays 0 when no ID was passed, because getIntExtra returns the given default of 0 for a
     * missing extra; onCreate treats any value not above 0 as invalid.
     */
    private var bspsId: Int = 0
    /**
     * Falls back to an empty string when the extra is absent, so the title then reads "Detail BSPS
     * - " with nothing after the dash.
     */
    private var bspsNama: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_bsps_detail)

        // Get BSPS ID and Name from the intent
        bspsId = intent.getIntExtra("bsps_id", 0)
        bspsNama = intent.getStringExtra("bsps_nama") ?: ""

        // initViews must run after bspsNama is read, since it builds the title from it, and before
        // any show helper, since those touch the lateinit views it assigns.
        initViews()
        adminDataRepository = AdminDataRepository(this)

        // With an ID of 0 or less no request is sent and the error panel appears; its retry button
        // would then call loadBspsDetail with that same ID.
        if (bspsId > 0) {
            loadBspsDetail()
        } else {
            showError("ID BSPS tidak valid")
        }
    }

    private fun initViews() {
        // Layout views
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)
        errorLayout = findViewById(R.id.errorLayout)
        errorText = findViewById(R.id.errorText)
        retryButton = findViewById(R.id.retryButton)
        sudahMembangunButton = findViewById(R.id.sudahMembangunButton)
        sudahRenovasiButton = findViewById(R.id.sudahRenovasiButton)

        // Data views
        namaText = findViewById(R.id.namaText)
        nikText = findViewById(R.id.nikText)
        padukuhanText = findViewById(R.id.padukuhanText)
        kelurahanText = findViewById(R.id.kelurahanText)
        kapanewonText = findViewById(R.id.kapanewonText)
        statusBspsText = findViewById(R.id.statusBspsText)

        // Header
        val backButton = findViewById<ImageView>(R.id.backButton)
        val titleText = findViewById<TextView>(R.id.titleText)
        backButton.setOnClickListener { finish() }
        titleText.text = "Detail BSPS - $bspsNama"

        retryButton.setOnClickListener { loadBspsDetail() }
        // The status strings passed from these two handlers go to the repository as they are, and
        // the success toast repeats the same string back to the user.
        sudahMembangunButton.setOnClickListener {
            showConfirmationDialog(
                "Sudah Membangun?",
                "Apakah Anda yakin ingin memverifikasi bahwa pendaftar ini Sudah Membangun?"
            ) {
                updateBspsStatus("sudah membangun")
            }
        }
        sudahRenovasiButton.setOnClickListener {
            showConfirmationDialog(
                "Sudah Renovasi?",
                "Apakah Anda yakin ingin memverifikasi bahwa pendaftar ini Sudah Merenovasi?"
            ) {
                updateBspsStatus("sudah renovasi")
            }
        }
    }

    private fun loadBspsDetail() {
        // The coroutine is bound to the activity's lifecycle and is cancelled when the activity is
        // destroyed, so a slow request does not go on to touch the views of a destroyed screen.
        lifecycleScope.launch {
            showLoading(true)
            val result = adminDataRepository.getBspsDetail(bspsId)
            // The spinner is hidden before the result is examined, so each branch below only has
            // to choose between showing content and showing an error.
            showLoading(false)
            when (result) {
                is NetworkResult.Success -> {
                    val response = result.data
                    // A Success result only means the call returned a body; that body's own
                    // success flag decides whether the record is displayed or its message goes to
                    // the error panel.
                    if (response.success) {
                        displayBspsDetail(response.data)
                        showContent(true)
                    } else {
                        showError(response.message)
                    }
                }
                is NetworkResult.Error -> {
                    showError(result.message)
                }
                is NetworkResult.Loading -> {
                    // Handled above
                }
            }
        }
    }

    private fun displayBspsDetail(data: BspsDetailData) {
        // Each null field falls back to "-", and a null status to its own longer placeholder, so
        // absent values show a visible marker rather than a blank line.
        namaText.text = data.nama ?: "-"
        nikText.text = data.nik ?: "-"
        padukuhanText.text = data.padukuhan ?: "-"
        kelurahanText.text = data.kelurahan ?: "-"
        kapanewonText.text = data.kapanewon ?: "-"
        statusBspsText.text = data.status ?: "Belum Ada Status"
    }

    /**
     * On success a toast is shown and loadBspsDetail starts its own coroutine to refetch; on error
     * the record already on screen is left unchanged and only a long toast reports the message.
     */
    private fun updateBspsStatus(status: String) {
        lifecycleScope.launch {
            showLoading(true)
            when (val result = adminDataRepository.updateBspsStatus(bspsId, status)) {
                is NetworkResult.Success -> {
                    Toast.makeText(this@AdminBspsDetailActivity, "Status BSPS berhasil diperbarui menjadi '$status'", Toast.LENGTH_SHORT).show()
                    loadBspsDetail() // Refresh data
                }
                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminBspsDetailActivity, "Error: ${result.message}", Toast.LENGTH_LONG).show()
                }
                is NetworkResult.Loading -> {}
            }
            showLoading(false)
        }
    }

    /**
     * onConfirm runs only from the positive button; the negative button has no listener and simply
     * dismisses the dialog.
     */
    private fun showConfirmationDialog(title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ya") { _, _ ->
                onConfirm()
            }
            .setNegativeButton("Tidak", null)
            .show()
    }

    /**
     * Always hides the error panel, so starting a load clears any error shown earlier.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        contentLayout.visibility = if (show) View.GONE else View.VISIBLE
        errorLayout.visibility = View.GONE
    }

    /**
     * Called with false, this leaves all three panels hidden.
     */
    private fun showContent(show: Boolean) {
        contentLayout.visibility = if (show) View.VISIBLE else View.GONE
        errorLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Shared by three cases: an invalid ID before any request, a body whose success flag is false,
     * and an Error result from the repository.
     */
    private fun showError(message: String) {
        errorLayout.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        errorText.text = message
    }
}
