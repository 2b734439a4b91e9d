/*
 * Shows one stored monitoring record, looked up by an id passed in the launching intent, and lets
 * an admin delete it. onCreate reads the id, sets up the toolbar, binds every view, attaches the
 * delete listener and only then loads. That order matters because loadData and displayData write
 * to the lateinit view fields, which throw if initViews has not run yet. loadData fetches the
 * record from the storage manager, fills the screen through displayData and swaps the spinner for
 * the content. A missing id or a missing record shows a toast and closes the screen, and deleting
 * closes it as well.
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
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alrezo.sinoman.adapters.MonitoringRusunPhotosAdapter
import com.alrezo.sinoman.model.MonitoringRusunData
import com.alrezo.sinoman.utils.MonitoringRusunStorageManager

class AdminMonitoringRusunDetailActivity : AppCompatActivity() {

    private lateinit var storageManager: MonitoringRusunStorageManager
    /**
     * Comes from the "monitoring_rusun_id" intent extra and stays null when the extra is absent,
     * which makes loadData close the screen.
     */
    private var monitoringRusunId: String? = null
    /**
     * Holds whatever the last lookup returned, so it is null when the id matched no stored record.
     */
    private var currentMonitoringRusunData: MonitoringRusunData? = null

    /**
     * The progress bar and the content layout are always switched as a pair, so only one of them
     * is visible at a time.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: NestedScrollView
    private lateinit var namaRusunText: TextView
    private lateinit var jmlLantaiText: TextView
    private lateinit var jmlUnitText: TextView
    private lateinit var jmlTowerText: TextView
    private lateinit var tipeRusunText: TextView
    private lateinit var thnAnggaranText: TextView
    private lateinit var alamatText: TextView
    private lateinit var kelurahanText: TextView
    private lateinit var kapanewonText: TextView
    private lateinit var provinsiText: TextView
    private lateinit var kabupatenText: TextView
    private lateinit var latitudeText: TextView
    private lateinit var longitudeText: TextView
    
    /**
     * Two parallel groups of contact views, prefixed kr and kn, each filled from the record
     * properties that carry the same prefix.
     */
    private lateinit var krPenyediaJasaText: TextView
    private lateinit var krNamaPenyediaJasaText: TextView
    private lateinit var krJabatanText: TextView
    private lateinit var krEmailText: TextView
    private lateinit var krNomorHpText: TextView
    private lateinit var knPenyediaJasaText: TextView
    private lateinit var knNamaPenyediaJasaText: TextView
    private lateinit var knJabatanText: TextView
    private lateinit var knEmailText: TextView
    private lateinit var knNomorHpText: TextView

    /**
     * Contract detail views in two groups, dkkr and dkkn, mapped one to one onto the record's
     * properties with those prefixes.
     */
    private lateinit var dkkrPenyediaJasaText: TextView
    private lateinit var dkkrNomorTanggalKontrakText: TextView
    private lateinit var dkkrWaktuPelaksanaanText: TextView
    private lateinit var dkkrNilaiKontrakText: TextView
    private lateinit var dkknPenyediaJasaText: TextView
    private lateinit var dkknNomorTanggalKontrakText: TextView
    private lateinit var dkknWaktuPelaksanaanText: TextView
    private lateinit var dkknNilaiKontrakText: TextView
    
    private lateinit var waktuPelaksanaanText: TextView
    private lateinit var waktuTerpakaiText: TextView
    private lateinit var sisaWaktuText: TextView
    private lateinit var rencanaText: TextView
    private lateinit var realisasiText: TextView
    private lateinit var defiasiText: TextView
    private lateinit var permasalahanText: TextView
    private lateinit var tindakLanjutText: TextView
    /**
     * A plain View whose background color is taken straight from the record rather than from a
     * drawable.
     */
    private lateinit var statusIndicator: View
    private lateinit var statusText: TextView
    private lateinit var photosRecyclerView: RecyclerView
    /**
     * Replaced by a new instance every time displayData runs.
     */
    private lateinit var photosAdapter: MonitoringRusunPhotosAdapter
    private lateinit var hapusButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_rusun_detail)

        storageManager = MonitoringRusunStorageManager(this)
        // getStringExtra returns null when the launching intent has no such extra.
        monitoringRusunId = intent.getStringExtra("monitoring_rusun_id")

        // initViews must run before loadData, and setupListeners needs hapusButton, which
        // initViews binds.
        setupToolbar()
        initViews()
        setupListeners()
        loadData()
    }

    private fun setupToolbar() {
        val backButton = findViewById<ImageView>(R.id.backButton)
        val titleText = findViewById<TextView>(R.id.titleText)

        titleText.text = "Detail Monitoring Rusun"
        // Routing through the dispatcher means any registered back callbacks run, exactly as they
        // would for the system back gesture.
        backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)

        // Informasi Rusun
        namaRusunText = findViewById(R.id.namaRusunText)
        jmlLantaiText = findViewById(R.id.jmlLantaiText)
        jmlUnitText = findViewById(R.id.jmlUnitText)
        jmlTowerText = findViewById(R.id.jmlTowerText)
        tipeRusunText = findViewById(R.id.tipeRusunText)
        thnAnggaranText = findViewById(R.id.thnAnggaranText)
        alamatText = findViewById(R.id.alamatText)
        kelurahanText = findViewById(R.id.kelurahanText)
        kapanewonText = findViewById(R.id.kapanewonText)
        provinsiText = findViewById(R.id.provinsiText)
        kabupatenText = findViewById(R.id.kabupatenText)
        latitudeText = findViewById(R.id.latitudeText)
        longitudeText = findViewById(R.id.longitudeText)

        krPenyediaJasaText = findViewById(R.id.krPenyediaJasaText)
        krNamaPenyediaJasaText = findViewById(R.id.krNamaPenyediaJasaText)
        krJabatanText = findViewById(R.id.krJabatanText)
        krEmailText = findViewById(R.id.krEmailText)
        krNomorHpText = findViewById(R.id.krNomorHpText)
        knPenyediaJasaText = findViewById(R.id.knPenyediaJasaText)
        knNamaPenyediaJasaText = findViewById(R.id.knNamaPenyediaJasaText)
        knJabatanText = findViewById(R.id.knJabatanText)
        knEmailText = findViewById(R.id.knEmailText)
        knNomorHpText = findViewById(R.id.knNomorHpText)

        dkkrPenyediaJasaText = findViewById(R.id.dkkrPenyediaJasaText)
        dkkrNomorTanggalKontrakText = findViewById(R.id.dkkrNomorTanggalKontrakText)
        dkkrWaktuPelaksanaanText = findViewById(R.id.dkkrWaktuPelaksanaanText)
        dkkrNilaiKontrakText = findViewById(R.id.dkkrNilaiKontrakText)
        dkknPenyediaJasaText = findViewById(R.id.dkknPenyediaJasaText)
        dkknNomorTanggalKontrakText = findViewById(R.id.dkknNomorTanggalKontrakText)
        dkknWaktuPelaksanaanText = findViewById(R.id.dkknWaktuPelaksanaanText)
        dkknNilaiKontrakText = findViewById(R.id.dkknNilaiKontrakText)

        // Progress, Foto, dan Tombol
        waktuPelaksanaanText = findViewById(R.id.waktuPelaksanaanText)
        waktuTerpakaiText = findViewById(R.id.waktuTerpakaiText)
        sisaWaktuText = findViewById(R.id.sisaWaktuText)
        rencanaText = findViewById(R.id.rencanaText)
        realisasiText = findViewById(R.id.realisasiText)
        defiasiText = findViewById(R.id.defiasiText)
        permasalahanText = findViewById(R.id.permasalahanText)
        tindakLanjutText = findViewById(R.id.tindakLanjutText)
        statusIndicator = findViewById(R.id.statusIndicator)
        statusText = findViewById(R.id.statusText)
        photosRecyclerView = findViewById(R.id.photosRecyclerView)
        // Photos scroll as a single horizontal row. The layout manager is set here once, while the
        // adapter is attached later in displayData.
        photosRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        hapusButton = findViewById(R.id.hapusButton)
    }

    private fun setupListeners() {
        hapusButton.setOnClickListener {
            showDeleteConfirmationDialog()
        }
    }

    private fun loadData() {
        // The content stays hidden until a record has been found, so empty or partly filled fields
        // never show.
        progressBar.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE

        monitoringRusunId?.let { id ->
            val data = storageManager.getMonitoringRusunData(id)
            currentMonitoringRusunData = data
            data?.let {
                displayData(it)
                // The content is revealed only after displayData has written every field.
                progressBar.visibility = View.GONE
                contentLayout.visibility = View.VISIBLE
            } ?: run {
                // The toast stays on screen after finish closes the activity.
                Toast.makeText(this, "Data tidak ditemukan.", Toast.LENGTH_SHORT).show()
                finish()
            }
        } ?: run {
            // Reached when the intent carried no id, so no lookup is attempted at all.
            Toast.makeText(this, "ID data tidak valid.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun displayData(data: MonitoringRusunData) {
        // Informasi Rusun
        namaRusunText.text = data.namaRusun
        // Numeric fields are turned into strings because the text property takes a CharSequence.
        // For example, jmlLantai 12 is shown as "12".
        jmlLantaiText.text = data.jmlLantai.toString()
        jmlUnitText.text = data.jmlUnit.toString()
        jmlTowerText.text = data.jmlTower.toString()
        tipeRusunText.text = data.tipeRusun
        thnAnggaranText.text = data.thnAnggaran.toString()
        alamatText.text = data.locationAddress
        kelurahanText.text = data.kelurahan
        kapanewonText.text = data.kapanewon
        provinsiText.text = data.provinsi
        kabupatenText.text = data.kabupaten
        // Coordinates use the default toString, so no rounding is applied to the stored values.
        latitudeText.text = data.latitude.toString()
        longitudeText.text = data.longitude.toString()

        krPenyediaJasaText.text = data.krPenyediaJasa
        krNamaPenyediaJasaText.text = data.krNamaPenyediaJasa
        krJabatanText.text = data.krJabatan
        krEmailText.text = data.krEmail
        krNomorHpText.text = data.krNohp
        knPenyediaJasaText.text = data.knPenyediaJasa
        knNamaPenyediaJasaText.text = data.knNamaPenyediaJasa
        knJabatanText.text = data.knJabatan
        knEmailText.text = data.knEmail
        knNomorHpText.text = data.knNohp

        dkkrPenyediaJasaText.text = data.dkkrPenyediaJasa
        dkkrNomorTanggalKontrakText.text = data.dkkrNoTglKontrak
        dkkrWaktuPelaksanaanText.text = data.dkkrWkPelaksanaan
        dkkrNilaiKontrakText.text = data.dkkrNilaiKontrak
        dkknPenyediaJasaText.text = data.dkknPenyediaJasa
        dkknNomorTanggalKontrakText.text = data.dkknNoTglKontrak
        dkknWaktuPelaksanaanText.text = data.dkknWkPelaksanaan
        dkknNilaiKontrakText.text = data.dkknNilaiKontrak
        
        // Progress, Foto, dan Status
        waktuPelaksanaanText.text = "${data.waktuPelaksanaan} Hari"
        waktuTerpakaiText.text = "${data.waktuTerpakai} Hari"
        sisaWaktuText.text = "${data.sisaWaktu} Hari"
        // Percentages are shown as stored with a "%" appended, so a rencana of 40 reads "40%". No
        // formatting or rounding is done here.
        rencanaText.text = "${data.rencana}%"
        realisasiText.text = "${data.realisasi}%"
        defiasiText.text = "${data.defiasi}%"
        permasalahanText.text = data.permasalahan
        tindakLanjutText.text = data.tindakLanjut
        statusText.text = data.progresStatus
        // Both color values are applied directly as color ints, which keeps the indicator and the
        // status text in step with the record's status.
        statusIndicator.setBackgroundColor(data.statusIndicatorColor)
        statusText.setTextColor(data.statusTextColor)
        // A fresh adapter over the record's photo paths replaces any previous one, so the list
        // always matches the record that is loaded now.
        photosAdapter = MonitoringRusunPhotosAdapter(data.photoPaths)
        photosRecyclerView.adapter = photosAdapter
    }

    private fun showDeleteConfirmationDialog() {
        // Deletion happens only after the user confirms in this dialog, never straight from the
        // button tap.
        AlertDialog.Builder(this)
            .setTitle("Hapus Data")
            .setMessage("Apakah Anda yakin ingin menghapus data monitoring rusun ini?")
            .setPositiveButton("Ya") { _, _ ->
                monitoringRusunId?.let {
                    // Deletes by the same id that was used for loading. The screen then finishes
                    // at once instead of reloading, since the record no longer exists.
                    storageManager.deleteMonitoringRusunData(it)
                    Toast.makeText(this, "Data berhasil dihapus.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .setNegativeButton("Tidak", null)
            .show()
    }
}
