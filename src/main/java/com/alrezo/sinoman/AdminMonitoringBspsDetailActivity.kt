/*
 * Shows one stored BSPS monitoring record to an admin and lets them delete it. onCreate binds
 * every view, reads the record id from the launching intent, loads the record through
 * MonitoringBspsStorageManager and only then wires the delete button. loadMonitoringData fetches
 * the record on the calling thread and passes it to displayData, which fills the text fields and
 * builds the horizontal photo strip. The delete path shows a confirmation dialog, removes the
 * record by the same id and closes the screen.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.adapters.MonitoringBspsPhotoItem
import com.alrezo.sinoman.adapters.MonitoringBspsPhotosAdapter
import com.alrezo.sinoman.model.MonitoringBspsData
import com.alrezo.sinoman.utils.MonitoringBspsStorageManager

/**
 * The record is read into currentMonitoringData once per onCreate, and nothing here writes it back
 * to storage.
 */
class AdminMonitoringBspsDetailActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: View
    /**
     * This is null when the launching intent has no "monitoring_bsps_id" extra, and in that case
     * loadMonitoringData closes the screen.
     */
    private var monitoringBspsId: String? = null
    private lateinit var storageManager: MonitoringBspsStorageManager

    /**
     * This is set only by loadMonitoringData, and displayData receives it only after the null
     * check has passed.
     */
    private var currentMonitoringData: MonitoringBspsData? = null

    // UI Components for Status Posisi
    private lateinit var statusIndicator: View
    private lateinit var statusText: TextView

    // UI Components for Informasi Responden
    private lateinit var namaText: TextView
    private lateinit var nikText: TextView
    private lateinit var noBnpaText: TextView
    private lateinit var kelaminText: TextView
    private lateinit var nokkText: TextView
    private lateinit var teleponText: TextView

    // UI Components for Waktu dan Progres Pelaksanaan
    private lateinit var tahapText: TextView
    private lateinit var pendapatanText: TextView
    private lateinit var pekerjaanText: TextView
    private lateinit var waktuPelaksanaanText: TextView
    private lateinit var waktuTerpakaiText: TextView
    private lateinit var sisaWaktuText: TextView
    private lateinit var rencanaText: TextView
    private lateinit var realisasiText: TextView
    private lateinit var defiasiText: TextView
    private lateinit var permasalahanText: TextView
    private lateinit var tindakLanjutText: TextView

    // UI Components for Foto Seluruh Komponen&Akses
    private lateinit var photosRecyclerView: RecyclerView

    // UI Components for Lokasi
    private lateinit var alamatText: TextView
    private lateinit var padukahanText: TextView
    private lateinit var kelurahanText: TextView
    private lateinit var kapanewonText: TextView
    private lateinit var latitudeText: TextView
    private lateinit var longitudeText: TextView

    // Button for Hapus
    private lateinit var hapusButton: Button

    /**
     * Every lateinit view must be assigned before loadMonitoringData runs, because it and
     * displayData write to them, and reading an unassigned lateinit throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_bsps_detail)

        // Routing through the dispatcher lets any registered back callbacks run, the same as a
        // system back press.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        storageManager = MonitoringBspsStorageManager(this)
        // The key must match the one the launching screen puts into the intent, or the id comes
        // back null.
        monitoringBspsId = intent.getStringExtra("monitoring_bsps_id")

        // Initialize UI components
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)

        statusIndicator = findViewById(R.id.statusIndicator)
        statusText = findViewById(R.id.statusText)

        namaText = findViewById(R.id.namaText)
        nikText = findViewById(R.id.nikText)
        noBnpaText = findViewById(R.id.noBnpaText)
        kelaminText = findViewById(R.id.kelaminText)
        nokkText = findViewById(R.id.nokkText)
        teleponText = findViewById(R.id.teleponText)

        tahapText = findViewById(R.id.tahapText)
        pendapatanText = findViewById(R.id.pendapatanText)
        pekerjaanText = findViewById(R.id.pekerjaanText)
        waktuPelaksanaanText = findViewById(R.id.waktuPelaksanaanText)
        waktuTerpakaiText = findViewById(R.id.waktuTerpakaiText)
        sisaWaktuText = findViewById(R.id.sisaWaktuText)
        rencanaText = findViewById(R.id.rencanaText)
        realisasiText = findViewById(R.id.realisasiText)
        defiasiText = findViewById(R.id.defiasiText)
        permasalahanText = findViewById(R.id.permasalahanText)
        tindakLanjutText = findViewById(R.id.tindakLanjutText)

        photosRecyclerView = findViewById(R.id.photosRecyclerView)

        alamatText = findViewById(R.id.alamatText)
        padukahanText = findViewById(R.id.padukahanText)
        kelurahanText = findViewById(R.id.kelurahanText)
        kapanewonText = findViewById(R.id.kapanewonText)
        latitudeText = findViewById(R.id.latitudeText)
        longitudeText = findViewById(R.id.longitudeText)

        hapusButton = findViewById(R.id.hapusButton)

        // This may call finish(), but onCreate still runs to its end, so the button listener below
        // is attached either way.
        loadMonitoringData()

        hapusButton.setOnClickListener {
            showDeleteConfirmationDialog()
        }
    }

    /**
     * There are three outcomes: a null id gives one toast and closes, a missing record gives
     * another toast and closes, and otherwise the content is shown and filled.
     */
    private fun loadMonitoringData() {
        if (monitoringBspsId != null) {
            progressBar.visibility = View.VISIBLE
            contentLayout.visibility = View.GONE

            // The !! is needed because a mutable property cannot be smart-cast, although the
            // surrounding null check already guarantees a value.
            currentMonitoringData = storageManager.getMonitoringDataById(monitoringBspsId!!)

            progressBar.visibility = View.GONE
            if (currentMonitoringData != null) {
                contentLayout.visibility = View.VISIBLE
                displayData(currentMonitoringData!!)
            } else {
                Toast.makeText(this, "Data monitoring tidak ditemukan.", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this, "ID monitoring tidak valid.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Most fields are copied as they are, while the duration and progress fields get unit
     * suffixes, so a waktuPelaksanaan of 30 shows "30 Hari" and a rencana of 75 shows "75%".
     */
    private fun displayData(data: MonitoringBspsData) {
        // Status Posisi
        statusText.text = data.progresStatus
        // statusIndicatorDrawable is used as a resource id, so it must point to a drawable or color
        // resource.
        statusIndicator.setBackgroundResource(data.statusIndicatorDrawable)

        // Informasi Responden
        namaText.text = data.namaLengkap
        nikText.text = data.nik
        noBnpaText.text = data.noBnpa
        kelaminText.text = data.jenisKelamin
        nokkText.text = data.noKk
        teleponText.text = data.noTelepon

        // Waktu dan Progres Pelaksanaan
        tahapText.text = data.tahap
        pendapatanText.text = data.pendapatan
        pekerjaanText.text = data.pekerjaan
        waktuPelaksanaanText.text = "${data.waktuPelaksanaan} Hari"
        waktuTerpakaiText.text = "${data.waktuTerpakai} Hari"
        sisaWaktuText.text = "${data.sisaWaktu} Hari"
        rencanaText.text = "${data.rencana}%"
        realisasiText.text = "${data.realisasi}%"
        defiasiText.text = "${data.defiasi}%"
        permasalahanText.text = data.permasalahan
        tindakLanjutText.text = data.tindakLanjut

        // Foto Seluruh Komponen&Akses
        val photoItems = mutableListOf<MonitoringBspsPhotoItem>()
        data.fotoRangkaAtapUri?.let { photoItems.add(MonitoringBspsPhotoItem("Rangka Atap", it)) }
        data.fotoKolongUri?.let { photoItems.add(MonitoringBspsPhotoItem("Kolong", it)) }
        data.fotoPondasiUri?.let { photoItems.add(MonitoringBspsPhotoItem("Pondasi", it)) }
        data.fotoDindingUri?.let { photoItems.add(MonitoringBspsPhotoItem("Dinding", it)) }
        data.fotoLantaiUri?.let { photoItems.add(MonitoringBspsPhotoItem("Lantai", it)) }
        data.fotoAtapUri?.let { photoItems.add(MonitoringBspsPhotoItem("Atap", it)) }
        data.fotoAksesAirBersihUri?.let { photoItems.add(MonitoringBspsPhotoItem("Akses Air Bersih", it)) }
        data.fotoAksesSanitasiUri?.let { photoItems.add(MonitoringBspsPhotoItem("Akses Sanitasi", it)) }

        // A new layout manager and adapter are set on each call, so the strip always reflects the
        // record just passed in.
        photosRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        photosRecyclerView.adapter = MonitoringBspsPhotosAdapter(photoItems)

        // Lokasi
        alamatText.text = data.alamatLokasi
        padukahanText.text = data.padukuhan
        kelurahanText.text = data.kelurahan
        kapanewonText.text = data.kapanewon
        // String templates turn the coordinates into text with their default toString form,
        // without rounding or formatting.
        latitudeText.text = "${data.latitude}"
        longitudeText.text = "${data.longitude}"
    }

    /**
     * Deletion happens only from the "Hapus" button, and "Batal" has a null listener, so it just
     * dismisses the dialog. If the id is null, confirming does nothing beyond closing the dialog.
     */
    private fun showDeleteConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Hapus Data Monitoring")
            .setMessage("Apakah Anda yakin ingin menghapus data monitoring ini? Tindakan ini tidak dapat dibatalkan.")
            .setPositiveButton("Hapus") { _, _ ->
                monitoringBspsId?.let { id ->
                    storageManager.deleteMonitoringData(id)
                    Toast.makeText(this, "Data monitoring berhasil dihapus.", Toast.LENGTH_SHORT).show()
                    // The screen closes after deleting, so it no longer shows a record that has
                    // been removed from storage.
                    finish()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
