/*
 * Lists stored Rusun monitoring records from MonitoringRusunStorageManager, showing either the
 * list or an empty-state message, plus a button that opens the entry form. onCreate creates the
 * storage manager, then binds the toolbar, views, adapter and listeners in that order. The list is
 * loaded in onResume, which also runs when the user comes back from the form. The form is opened
 * with a plain startActivity, so no result is returned and that resume is the only refresh after
 * an entry.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alrezo.sinoman.adapters.MonitoringRusunAdapter
import com.alrezo.sinoman.utils.MonitoringRusunStorageManager

class AdminMonitoringRusunListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var buttonBuatPendaftaranBaru: MaterialButton
    private lateinit var adapter: MonitoringRusunAdapter
    private lateinit var storageManager: MonitoringRusunStorageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_rusun_list)

        storageManager = MonitoringRusunStorageManager(this)

        setupToolbar()
        initViews()
        setupRecyclerView()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        loadMonitoringRusunData()
    }

    private fun setupToolbar() {
        val backButton = findViewById<ImageView>(R.id.backButton)
        val titleText = findViewById<TextView>(R.id.titleText)
        // The title is set in code, replacing whatever text the layout gives this view.
        titleText.text = "Monitoring Rusun"

        backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewMonitoringRusun)
        progressBar = findViewById(R.id.progressBar)
        emptyStateText = findViewById(R.id.emptyStateText)
        buttonBuatPendaftaranBaru = findViewById(R.id.buttonBuatPendaftaranBaru)
    }

    private fun setupRecyclerView() {
        // No click handler is passed: MonitoringRusunAdapter opens the detail screen itself.
        adapter = MonitoringRusunAdapter(emptyList())
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AdminMonitoringRusunListActivity)
            // Inside apply, a bare adapter would mean RecyclerView's own property, so the
            // activity's field must be named explicitly, or the view would be given its own, still
            // null, adapter.
            adapter = this@AdminMonitoringRusunListActivity.adapter
        }
    }

    private fun setupListeners() {
        buttonBuatPendaftaranBaru.setOnClickListener {
            // Navigate to Admin Monitoring Rusun Activity (Form)
            val intent = Intent(this, AdminMonitoringRusunActivity::class.java)
            startActivity(intent)
        }
    }

    private fun loadMonitoringRusunData() {
        progressBar.visibility = View.VISIBLE
        emptyStateText.visibility = View.GONE
        recyclerView.visibility = View.GONE

        // This is a blocking call on the UI thread, so the progress bar above is shown and hidden
        // within one pass.
        val data = storageManager.getMonitoringRusunDataList()

        progressBar.visibility = View.GONE

        // An empty result leaves the adapter's earlier rows in place, only hidden behind the
        // empty-state message.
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
