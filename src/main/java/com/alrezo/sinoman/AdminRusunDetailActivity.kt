/*
 * Shows an admin the details of one registration, picked by the "rusun_id" intent extra, and lets
 * them approve, reject or delete it. onCreate binds the views, builds the repository, sets up the
 * photo strip and the button handlers, then starts loadDetailData. That load runs in
 * lifecycleScope: on success the response fills the views, and on error the screen shows a toast
 * and closes. Approve and reject go through a confirmation dialog, then call updateRusunStatus and
 * reload. Delete closes the screen once the server confirms. Numeric questionnaire answers are
 * turned into readable Indonesian text by toJawabanLabel.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.adapters.RtlhPhotosAdapter
import com.alrezo.sinoman.api.models.AmbilPertanyaanRusun
import com.alrezo.sinoman.api.models.RusunDetailData
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminRusunDetailActivity : AppCompatActivity() {

    /**
     * Used as the log tag when a detail load fails.
     */
    private val TAG = "AdminRusunDetailActivity"

    private lateinit var adminDataRepository: AdminDataRepository

    /**
     * A missing extra leaves 0, and that value is sent unchanged to the detail, status and delete
     * repository calls.
     */
    private var rusunId: Int = 0
    private var pendaftaranId: String = ""
    /**
     * Replaced on each successful load, including the reload that follows a status change.
     */
    private var currentData: RusunDetailData? = null

    // UI Components
    private lateinit var progressBar: ProgressBar
    /**
     * Always shown or hidden opposite to progressBar by showLoading.
     */
    private lateinit var contentLayout: NestedScrollView

    // Data pribadi views
    private lateinit var namaText: TextView
    private lateinit var nikText: TextView
    private lateinit var lahirText: TextView
    private lateinit var kelaminText: TextView
    private lateinit var nokkText: TextView
    private lateinit var teleponText: TextView
    private lateinit var emailText: TextView
    private lateinit var tglDaftarText: TextView
    private lateinit var scoreText: TextView
    private lateinit var statusText: TextView
    private lateinit var statusIndicator: View

    // Lokasi views
    private lateinit var alamatText: TextView
    private lateinit var padukahanText: TextView
    private lateinit var kelurahanText: TextView
    private lateinit var kapanewonText: TextView
    private lateinit var latitudeText: TextView
    private lateinit var longitudeText: TextView

    // Pertanyaan container
    private lateinit var pertanyaanContainer: LinearLayout

    // PKP validation views
    private lateinit var pkpStatusText: TextView
    private lateinit var pkpKeteranganText: TextView

    // Photos RecyclerView
    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var photosAdapter: RtlhPhotosAdapter

    // Action buttons
    private lateinit var verifikasiButton: Button
    private lateinit var tolakButton: Button
    private lateinit var hapusButton: Button

    /**
     * Order matters: initViews must run before the photo and button setup, which touch the
     * lateinit views. setupRepository must run before loadDetailData, which uses
     * adminDataRepository. Swapping them throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_rusun_detail)

        // Get rusun ID from intent
        rusunId = intent.getIntExtra("rusun_id", 0)
        pendaftaranId = intent.getStringExtra("pendaftaran_id") ?: ""

        // Initialize views
        initViews()

        // Setup dependencies
        setupRepository()

        // Setup photos RecyclerView
        setupPhotosRecyclerView()

        // Setup action buttons
        setupActionButtons()

        // Load detail data
        loadDetailData()
    }

    /**
     * Binds every lateinit view field, so it must run before any other method here reads one of
     * them.
     */
    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)

        // Data pribadi
        namaText = findViewById(R.id.namaText)
        nikText = findViewById(R.id.nikText)
        lahirText = findViewById(R.id.lahirText)
        kelaminText = findViewById(R.id.kelaminText)
        nokkText = findViewById(R.id.nokkText)
        teleponText = findViewById(R.id.teleponText)
        emailText = findViewById(R.id.emailText)
        tglDaftarText = findViewById(R.id.tglDaftarText)
        scoreText = findViewById(R.id.scoreText)
        statusText = findViewById(R.id.statusText)
        statusIndicator = findViewById(R.id.statusIndicator)

        // Lokasi
        alamatText = findViewById(R.id.alamatText)
        padukahanText = findViewById(R.id.padukahanText)
        kelurahanText = findViewById(R.id.kelurahanText)
        kapanewonText = findViewById(R.id.kapanewonText)
        latitudeText = findViewById(R.id.latitudeText)
        longitudeText = findViewById(R.id.longitudeText)

        // Pertanyaan
        pertanyaanContainer = findViewById(R.id.pertanyaanContainer)

        // PKP
        pkpStatusText = findViewById(R.id.pkpStatusText)
        pkpKeteranganText = findViewById(R.id.pkpKeteranganText)

        // Photos
        photosRecyclerView = findViewById(R.id.photosRecyclerView)

        // Action buttons
        verifikasiButton = findViewById(R.id.verifikasiButton)
        tolakButton = findViewById(R.id.tolakButton)
        hapusButton = findViewById(R.id.hapusButton)

        // The layout's own back icon closes the screen without any confirmation.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        // Setup action bar
        supportActionBar?.apply {
            title = "Detail Pendaftar Rusun"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupRepository() {
        adminDataRepository = AdminDataRepository(this)
    }

    /**
     * Each photo tap opens FullScreenImageActivity with the photo's url and kategori as extras.
     * The list scrolls horizontally rather than vertically.
     */
    private fun setupPhotosRecyclerView() {
        photosAdapter = RtlhPhotosAdapter { photo ->
            // Handle photo click - open full screen view
            val intent = Intent(this, FullScreenImageActivity::class.java).apply {
                putExtra("image_url", photo.url)
                putExtra("kategori", photo.kategori)
            }
            startActivity(intent)
        }

        photosRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AdminRusunDetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = photosAdapter
        }
    }

    /**
     * Each of the three buttons runs its action only after the user taps "Ya" in the dialog.
     * "Tidak" just closes the dialog.
     */
    private fun setupActionButtons() {
        verifikasiButton.setOnClickListener {
            showConfirmationDialog(
                "Verifikasi",
                "Apakah Anda yakin ingin memverifikasi pendaftaran ini?"
            ) {
                updateStatus("APPROVED")
            }
        }

        tolakButton.setOnClickListener {
            showConfirmationDialog(
                "Tolak",
                "Apakah Anda yakin ingin menolak pendaftaran ini?"
            ) {
                updateStatus("REJECTED")
            }
        }

        hapusButton.setOnClickListener {
            showConfirmationDialog(
                "Hapus",
                "Apakah Anda yakin ingin menghapus pendaftaran ini? Tindakan ini tidak dapat dibatalkan."
            ) {
                deleteRegistration()
            }
        }
    }

    /**
     * Shows the spinner, then fetches the detail in a coroutine tied to the activity's lifecycle.
     * Success hides the spinner, stores the data and renders it. Error hides the spinner, shows a
     * toast, logs and finishes, even when this is the reload after a status update. Any other
     * NetworkResult type hits the empty else branch, so the spinner stays visible and the content
     * stays hidden.
     */
    private fun loadDetailData() {
        showLoading(true)

        lifecycleScope.launch {
            when (val result = adminDataRepository.getRusunDetail(rusunId)) {
                is NetworkResult.Success -> {
                    showLoading(false)
                    // The first data is the response wrapper's field and the second is the
                    // RusunDetailData inside it.
                    currentData = result.data.data
                    displayData(result.data.data)
                }

                is NetworkResult.Error -> {
                    showLoading(false)
                    Toast.makeText(this@AdminRusunDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Error loading Rusun detail: ${result.message}")
                    finish()
                }

                else -> {}
            }
        }
    }

    /**
     * dataPribadi is read without a null check. Status codes APPROVED, REJECTED and UNDER_REVIEW
     * get Indonesian labels, and any other code is shown raw. The indicator is green for APPROVED,
     * red for REJECTED and yellow for anything else, including UNDER_REVIEW. The score shows "-"
     * when pertanyaanRusun or its totalScore is null, so a totalScore of 42 shows "42". When
     * lokasi or validasiPkp is null, those views keep whatever text they already had.
     */
    private fun displayData(data: RusunDetailData) {
        // Data Pribadi
        data.dataPribadi.let { dataPribadi ->
            namaText.text = dataPribadi.nama
            nikText.text = dataPribadi.nik
            lahirText.text = dataPribadi.tempatLahir
            kelaminText.text = dataPribadi.jenisKelamin
            nokkText.text = dataPribadi.noKk
            teleponText.text = dataPribadi.telepon
            emailText.text = dataPribadi.email
            tglDaftarText.text = dataPribadi.createdAt

            // Get score from pertanyaanRusun
            scoreText.text = data.pertanyaanRusun?.totalScore?.toString() ?: "-"

            // Set status
            statusText.text = when (dataPribadi.status) {
                "APPROVED" -> "Terverifikasi"
                "REJECTED" -> "Ditolak"
                "UNDER_REVIEW" -> "Proses Verifikasi"
                else -> dataPribadi.status
            }

            // Set status indicator color
            statusIndicator.setBackgroundResource(
                when (dataPribadi.status) {
                    "APPROVED" -> R.drawable.bg_circle_green
                    "REJECTED" -> R.drawable.bg_circle_red
                    else -> R.drawable.bg_circle_yellow
                }
            )
        }

        // Lokasi
        data.lokasi?.let { loc ->
            alamatText.text = loc.alamat ?: "-"
            // Each location field falls back to "-" when null. Latitude and longitude are
            // converted with toString, so a null coordinate also shows "-".
            padukahanText.text = loc.padukuhan ?: "-"
            kelurahanText.text = loc.kelurahan ?: "-"
            kapanewonText.text = loc.kapanewon ?: "-"
            latitudeText.text = loc.latitude?.toString() ?: "-"
            longitudeText.text = loc.longitude?.toString() ?: "-"
        }

        // PKP Validation
        data.validasiPkp?.let {
            // Both PKP fields fall back to "-" individually, even when the validasiPkp object
            // itself is present.
            pkpStatusText.text = it.status ?: "-"
            pkpKeteranganText.text = it.keterangan ?: "-"
        }

        // Pertanyaan Rusun
        displayPertanyaanRusun(data.pertanyaanRusun)

        // RTLH Photos
        data.dataPribadi.rtlhPhotos?.let { photos ->
            if (photos.isNotEmpty()) {
                // A null photo list leaves the RecyclerView's visibility unchanged. Only an empty
                // list hides it.
                photosAdapter.submitList(photos)
                photosRecyclerView.visibility = View.VISIBLE
            } else {
                photosRecyclerView.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the container first so that a reload after a status change rebuilds the rows instead
     * of appending duplicates. A null questionnaire produces a single info line instead of the 13
     * answer rows.
     */
    private fun displayPertanyaanRusun(pertanyaan: AmbilPertanyaanRusun?) {
        pertanyaanContainer.removeAllViews()

        // If no pertanyaan data, show a message
        if (pertanyaan == null) {
            // Built in code rather than inflated from XML, with the same size and color as the
            // answer rows below.
            val infoView = TextView(this).apply {
                text = "Data pertanyaan Rusun tidak tersedia"
                textSize = 14f
                setTextColor(resources.getColor(R.color.black, null))
            }
            pertanyaanContainer.addView(infoView)
            return
        }

        // One text line per questionnaire answer: (key, label) to value
        val questions = listOf(
            "domicileStatus" to "Status Domisili" to pertanyaan.domicileStatus,
            "headOfFamilyStatus" to "Status Kepala Keluarga" to pertanyaan.headOfFamilyStatus,
            "employmentStatus" to "Status Pekerjaan" to pertanyaan.employmentStatus,
            "familyMembersCount" to "Jumlah Anggota Keluarga" to pertanyaan.familyMembersCount,
            "vulnerableMembersBitmask" to "Anggota Rentan" to pertanyaan.vulnerableMembersBitmask,
            "monthlyIncome" to "Pendapatan Bulanan" to pertanyaan.monthlyIncome,
            "monthlyExpenses" to "Pengeluaran Bulanan" to pertanyaan.monthlyExpenses,
            "vehicleOwnership" to "Kepemilikan Kendaraan" to pertanyaan.vehicleOwnership,
            "jarakTempatKerja" to "Jarak Tempat Kerja" to pertanyaan.jarakTempatKerja,
            "pendidikan" to "Tingkat Pendidikan" to pertanyaan.pendidikan,
            "bpjs" to "Status BPJS" to pertanyaan.bpjs,
            "bantuanPemerintah" to "Bantuan Pemerintah Lain" to pertanyaan.bantuanPemerintah,
            "totalScore" to "Total Skor" to pertanyaan.totalScore
        )

        // Each list entry is a nested Pair, because infix to groups from the left: "pendidikan" to
        // "Tingkat Pendidikan" to 3 becomes (("pendidikan", "Tingkat Pendidikan"), 3). first
        // destructures into key and label, and second is the raw code, so that entry renders as
        // "Tingkat Pendidikan : SD".
        for (question in questions) {
            val (key, label) = question.first
            val value = question.second
            // The key, not the label, picks the code table. Keys must match the strings in
            // toJawabanLabel exactly, or the raw number is shown instead.
            val jawaban = toJawabanLabel(value, key)

            val textView = TextView(this).apply {
                text = "$label : $jawaban"
                textSize = 14f
                setTextColor(resources.getColor(R.color.black, null))
            }
            pertanyaanContainer.addView(textView)
        }
    }

    /**
     * Looks up the answer text for a numeric code in the table chosen by key. A null or
     * out-of-range code gives "-", so employmentStatus 7 shows "-". Keys with no table, such as
     * "totalScore", fall to the last branch and print the number itself, so 57 shows "57".
     */
    private fun toJawabanLabel(value: Int?, key: String): String {
        return when (key) {
            "domicileStatus" -> when (value) {
                1 -> "Pendatang, tinggal kurang dari 5 tahun, KK masih dari daerah asal"
                2 -> "Pendatang, tinggal kurang dari 5 tahun, sudah pindah KK sesuai domisili saat ini"
                3 -> "Pendatang, sudah tinggal lebih dari 5 tahun, tapi KK masih dari daerah asal"
                4 -> "Pendatang, sudah tinggal lebih dari 5 tahun dan menetap di lokasi sekarang, dengan KK domisili saat ini"
                5 -> "Asli kota/kabupaten (dengan KK domisili saat ini) dan tinggal menetap di lokasi sekarang"
                else -> "-"
            }
            "headOfFamilyStatus" -> when (value) {
                1 -> "Menikah"
                2 -> "Belum Menikah"
                3 -> "Janda/Duda"
                else -> "-"
            }
            "employmentStatus" -> when (value) {
                1 -> "Bekerja Tetap"
                2 -> "Tidak tetap/serabutan"
                3 -> "Tidak Bekerja"
                else -> "-"
            }
            "familyMembersCount" -> when (value) {
                1 -> "1 Orang"
                2 -> "2-3 Orang"
                3 -> "4-5 Orang"
                4 -> "Lebih dari 5 Orang"
                else -> "-"
            }
            "vulnerableMembersBitmask" -> when (value) {
                // Code 3 is the union of codes 1 and 2, matching a bitmask where both bits are
                // set. Its label joins the two single labels.
                1 -> "Balita/Ibu hamil/Menyusui"
                2 -> "Disabilitas/Lansia"
                3 -> "Balita/Ibu hamil/Menyusui, Disabilitas/Lansia"
                else -> "-"
            }
            "monthlyIncome" -> when (value) {
                // Code 1 is the highest income bracket and code 5 the lowest, and monthlyExpenses
                // uses the same scale.
                1 -> "> 2.500.000"
                2 -> "Rp2.000.000 - 2.500.000"
                3 -> "Rp1.500.000 - 2.000.000"
                4 -> "Rp1.000.000 - 1.500.000"
                5 -> "Rp500.000 - 1.000.000"
                else -> "-"
            }
            "monthlyExpenses" -> when (value) {
                1 -> "> 2.500.000"
                2 -> "Rp2.000.000 - 2.500.000"
                3 -> "Rp1.500.000 - 2.000.000"
                4 -> "Rp1.000.000 - 1.500.000"
                5 -> "Rp500.000 - 1.000.000"
                else -> "-"
            }
            "vehicleOwnership" -> when (value) {
                1 -> "Motor"
                2 -> "Sepeda"
                3 -> "Tidak memiliki kendaraan"
                else -> "-"
            }
            "jarakTempatKerja" -> when (value) {
                // Higher codes mean a shorter distance to work: code 1 is over 5 km and code 4 is
                // under 1 km.
                1 -> "Berjarak lebih dari 5 km"
                2 -> "Berjarak 3-5 km"
                3 -> "Berjarak 1-3 km"
                4 -> "Berjarak kurang dari 1 km"
                else -> "-"
            }
            "pendidikan" -> when (value) {
                1 -> "SMA atau lebih"
                2 -> "SMP"
                3 -> "SD"
                4 -> "Tidak sekolah"
                else -> "-"
            }
            "bpjs" -> when (value) {
                1 -> "Aktif terdaftar"
                2 -> "Terdaftar tetapi tidak aktif"
                3 -> "Tidak terdaftar"
                else -> "-"
            }
            "bantuanPemerintah" -> when (value) {
                1 -> "Tidak"
                2 -> "Ya, tetapi bukan secara reguler"
                3 -> "Ya, secara reguler"
                else -> "-"
            }
            else -> value?.toString() ?: "-"
        }
    }

    /**
     * Sends the new status string to the server. On success it shows a toast and reloads the
     * detail, which brings the spinner back and refreshes the status text and indicator. On error
     * it only shows a toast, and the screen and its current data stay as they were.
     */
    private fun updateStatus(newStatus: String) {
        lifecycleScope.launch {
            when (val result = adminDataRepository.updateRusunStatus(rusunId, newStatus)) {
                is NetworkResult.Success -> {
                    Toast.makeText(this@AdminRusunDetailActivity, "Status berhasil diperbarui", Toast.LENGTH_SHORT).show()
                    loadDetailData() // Refresh data
                }

                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminRusunDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                }

                else -> {}
            }
        }
    }

    /**
     * Finishes the activity only after the server reports success. On error a toast appears and
     * the detail stays open so the user can try again.
     */
    private fun deleteRegistration() {
        lifecycleScope.launch {
            when (val result = adminDataRepository.deleteRusunRegistration(rusunId)) {
                is NetworkResult.Success -> {
                    Toast.makeText(this@AdminRusunDetailActivity, "Pendaftaran berhasil dihapus", Toast.LENGTH_SHORT).show()
                    finish()
                }

                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminRusunDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                }

                else -> {}
            }
        }
    }

    /**
     * The positive button runs onConfirm. The null listener on the negative button means it only
     * dismisses the dialog.
     */
    private fun showConfirmationDialog(title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ya") { _, _ -> onConfirm() }
            .setNegativeButton("Tidak", null)
            .show()
    }

    /**
     * Progress bar and content are never visible together: show=true hides the content, and
     * show=false shows it.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        contentLayout.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Makes the action bar's up arrow act like the system back button, and returns true to mark
     * the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
