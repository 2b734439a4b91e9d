/*
 * Lists the stored monitoring records read synchronously from MonitoringBspsStorageManager, with a
 * progress bar, an empty-state message and a button that opens the entry form. onCreate binds the
 * views and creates the storage manager and adapter before onResume first calls
 * loadMonitoringData, because that method uses both lateinit fields. The list is reloaded on every
 * resume and again when the form returns RESULT_OK. Tapping a row opens the detail screen and
 * passes the record's id as an extra.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alrezo.sinoman.adapters.MonitoringBspsAdapter
import com.alrezo.sinoman.utils.MonitoringBspsStorageManager

class AdminMonitoringBspsListActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MonitoringBspsAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var buttonBuatPendaftaranBaru: MaterialButton
    private lateinit var storageManager: MonitoringBspsStorageManager

    // Register for result from form activity
    private val formResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Form submitted successfully, reload data
            loadMonitoringData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_bsps_list)

        // Back button
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run first; with
            // none, the activity finishes.
            onBackPressedDispatcher.onBackPressed()
        }

        // Initialize views
        recyclerView = findViewById(R.id.recyclerViewMonitoringBsps)
        progressBar = findViewById(R.id.progressBar)
        emptyStateText = findViewById(R.id.emptyStateText)
        buttonBuatPendaftaranBaru = findViewById(R.id.buttonBuatPendaftaranBaru)

        // Initialize storage
        storageManager = MonitoringBspsStorageManager(this)

        // Setup RecyclerView
        setupRecyclerView()

        // Setup button
        buttonBuatPendaftaranBaru.setOnClickListener {
            val intent = Intent(this, AdminMonitoringBspsActivity::class.java)
            // Launching through formResultLauncher, not startActivity, is what routes the form's
            // result code back to the reload callback.
            formResultLauncher.launch(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload data when returning to this activity
        loadMonitoringData()
    }

    private fun setupRecyclerView() {
        // The adapter starts empty; rows only arrive through updateData once loadMonitoringData
        // finds a non-empty list.
        adapter = MonitoringBspsAdapter(emptyList()) { monitoringData ->
            // Navigate to detail with DATA ID
            val intent = Intent(this, AdminMonitoringBspsDetailActivity::class.java)
            // This key string is the only link between the row and the detail screen, so it must
            // match the key the detail screen reads.
            intent.putExtra("monitoring_bsps_id", monitoringData.id)
            startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun loadMonitoringData() {
        // The storage read below runs synchronously on the UI thread, so the progress bar is
        // hidden again before this method returns.
        progressBar.visibility = View.VISIBLE
        emptyStateText.visibility = View.GONE
        recyclerView.visibility = View.GONE

        // Load data from storage
        val data = storageManager.getMonitoringList()

        progressBar.visibility = View.GONE

        // On an empty list the adapter is not updated and keeps its old rows, only hidden; for
        // example, going from 3 records to 0 leaves 3 rows in the adapter behind the empty
        // message.
        if (data.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.updateData(data)
        }
    }
}
