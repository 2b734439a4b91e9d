/*
 * Shows one RTLH registration to an admin and lets the admin approve, reject or delete it.
 * onCreate reads the id from the intent, binds the views, builds the repository, photo adapter and
 * button listeners, then loadDetailData fetches the record in lifecycleScope and displayData fills
 * the personal, location, questionnaire, PKP and photo sections. Status changes go through a
 * confirmation dialog and a repository call, and on success the whole screen is reloaded; a
 * successful delete or a failed load closes the activity. Questionnaire answers arrive as integer
 * codes and are turned into readable Indonesian text by toRtlhJawabanLabel, keyed by the field
 * names listed in displayPertanyaanRtlh.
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
import com.alrezo.sinoman.api.models.AmbilPertanyaanRtlh
import com.alrezo.sinoman.api.models.RtlhDetailData
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

/**
 * All view references are lateinit and bound once in initViews, so touching any of them before
 * onCreate has run initViews throws.
 */
class AdminRtlhDetailActivity : AppCompatActivity() {

    /**
     * Log tag used when loading the detail record fails.
     */
    private val TAG = "AdminRtlhDetailActivity"

    /**
     * Spinner shown while loadDetailData runs; the content scroll view is hidden for as long as it
     * is visible.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: NestedScrollView

    // Data Pribadi
    private lateinit var namaText: TextView
    /**
     * Personal-data views, filled straight from dataPribadi in displayData without the "-"
     * fallback that the location and PKP views use.
     */
    private lateinit var nikText: TextView
    private lateinit var lahirText: TextView
    private lateinit var kelaminText: TextView
    private lateinit var nokkText: TextView
    private lateinit var teleponText: TextView
    private lateinit var emailText: TextView
    private lateinit var tglDaftarText: TextView
    /**
     * Shows the questionnaire total score, or "-" when the response has no questionnaire.
     */
    private lateinit var scoreText: TextView
    private lateinit var statusText: TextView
    /**
     * Its background drawable is swapped by status to a green, red or yellow circle.
     */
    private lateinit var statusIndicator: View

    // Lokasi
    private lateinit var alamatText: TextView
    /**
     * Location views; they are left untouched when the response has no lokasi.
     */
    private lateinit var padukahanText: TextView
    private lateinit var kelurahanText: TextView
    private lateinit var kapanewonText: TextView
    private lateinit var latitudeText: TextView
    private lateinit var longitudeText: TextView

    // Pertanyaan RTLH (dinamis dari data.pertanyaanRtlh)
    private lateinit var pertanyaanContainer: LinearLayout

    // Validasi PKP
    private lateinit var pkpStatusText: TextView
    /**
     * PKP validation views; each null part shows "-", and a missing validasiPkp leaves both as
     * they were.
     */
    private lateinit var pkpKeteranganText: TextView

    // Photos
    private lateinit var photosRecyclerView: RecyclerView
    /**
     * Created in setupPhotosRecyclerView with a click callback that opens the full-screen viewer,
     * and fed in displayData through submitList.
     */
    private lateinit var photosAdapter: RtlhPhotosAdapter

    // Buttons
    private lateinit var verifikasiButton: Button
    private lateinit var tolakButton: Button
    private lateinit var hapusButton: Button

    /**
     * Built in setupRepository with this activity as its argument; every network call here goes
     * through it, so it must exist before loadDetailData runs.
     */
    private lateinit var adminDataRepository: AdminDataRepository

    /**
     * Read from the "rtlh_id" extra, 0 when absent, and passed unchanged to the detail, status and
     * delete calls.
     */
    private var rtlhId: Int = 0
    /**
     * Read from the "pendaftaran_id" extra, falling back to an empty string when absent.
     */
    private var pendaftaranId: String = ""
    /**
     * Last successfully loaded record; null until the first load succeeds and replaced on every
     * reload.
     */
    private var currentData: RtlhDetailData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_rtlh_detail)

        rtlhId = intent.getIntExtra("rtlh_id", 0)
        pendaftaranId = intent.getStringExtra("pendaftaran_id") ?: ""

        // Order matters: initViews binds the lateinit views that the RecyclerView and button setup
        // use, and the repository must exist before loadDetailData launches its request.
        initViews()
        setupRepository()
        setupPhotosRecyclerView()
        setupActionButtons()
        loadDetailData()
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)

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

        alamatText = findViewById(R.id.alamatText)
        padukahanText = findViewById(R.id.padukahanText)
        kelurahanText = findViewById(R.id.kelurahanText)
        kapanewonText = findViewById(R.id.kapanewonText)
        latitudeText = findViewById(R.id.latitudeText)
        longitudeText = findViewById(R.id.longitudeText)

        pertanyaanContainer = findViewById(R.id.pertanyaanContainer)

        pkpStatusText = findViewById(R.id.pkpStatusText)
        pkpKeteranganText = findViewById(R.id.pkpKeteranganText)

        photosRecyclerView = findViewById(R.id.photosRecyclerView)

        verifikasiButton = findViewById(R.id.verifikasiButton)
        tolakButton = findViewById(R.id.tolakButton)
        hapusButton = findViewById(R.id.hapusButton)

        val backButton = findViewById<ImageView>(R.id.backButton)
        // The layout's own back icon closes the screen directly.
        backButton.setOnClickListener { finish() }

        // Applies only if the theme provides an action bar; its up arrow is routed to
        // onSupportNavigateUp.
        supportActionBar?.apply {
            title = "Detail Pendaftar RTLH"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupRepository() {
        adminDataRepository = AdminDataRepository(this)
    }

    private fun setupPhotosRecyclerView() {
        // The callback receives the tapped photo and passes its url and kategori as extras to
        // FullScreenImageActivity.
        photosAdapter = RtlhPhotosAdapter { photo ->
            val intent = Intent(this, FullScreenImageActivity::class.java).apply {
                putExtra("image_url", photo.url)
                putExtra("kategori", photo.kategori)
            }
            startActivity(intent)
        }

        // Horizontal and not reversed, so photos scroll sideways in list order.
        photosRecyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        photosRecyclerView.adapter = photosAdapter
    }

    private fun setupActionButtons() {
        // Each action button only asks for confirmation here; the network call runs from the
        // dialog's positive button.
        verifikasiButton.setOnClickListener {
            showConfirmationDialog(
                "Verifikasi",
                "Apakah Anda yakin ingin memverifikasi pendaftaran ini?"
            ) {
                // APPROVED and REJECTED are the same status strings that displayData recognises
                // for its label and indicator colour.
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
                // Deleting closes the screen on success instead of reloading it.
                deleteRegistration()
            }
        }
    }

    private fun loadDetailData() {
        // Hides the content and shows the spinner until the result arrives.
        showLoading(true)

        // lifecycleScope cancels this coroutine if the activity is destroyed before the repository
        // returns.
        lifecycleScope.launch {
            when (val result = adminDataRepository.getRtlhDetail(rtlhId)) {
                is NetworkResult.Success -> {
                    showLoading(false)
                    // result.data is the response wrapper, and its own data field is the record
                    // that gets stored and displayed.
                    currentData = result.data.data // ini RtlhDetailData
                    displayData(result.data.data)
                }
                is NetworkResult.Error -> {
                    // A failed load leaves nothing to show, so after the toast and the log entry
                    // the activity closes.
                    showLoading(false)
                    Toast.makeText(this@AdminRtlhDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Error loading RTLH detail: ${result.message}")
                    finish()
                }
                is NetworkResult.Loading -> {}
            }
        }
    }

    private fun displayData(data: RtlhDetailData) {
        // ---------------- Data Pribadi ----------------
        namaText.text = data.dataPribadi.nama
        nikText.text = data.dataPribadi.nik
        lahirText.text = data.dataPribadi.tempatLahir
        kelaminText.text = data.dataPribadi.jenisKelamin
        nokkText.text = data.dataPribadi.noKk
        teleponText.text = data.dataPribadi.telepon
        emailText.text = data.dataPribadi.email
        tglDaftarText.text = data.dataPribadi.createdAt

        // The elvis makes the value either the Int score or the String "-", and toString covers
        // both: a score of 42 shows "42", a missing questionnaire shows "-".
        val score = data.pertanyaanRtlh?.totalScore ?: "-"
        scoreText.text = score.toString()

        // The raw status drives both the label text and the indicator colour below.
        val status = data.dataPribadi.status
        // Known codes get Indonesian labels; any other string, for example "PENDING", is shown
        // exactly as received.
        val statusDisplay = when (status) {
            "APPROVED" -> "Terverifikasi"
            "REJECTED" -> "Ditolak"
            "UNDER_REVIEW" -> "Proses Verifikasi"
            else -> status
        }
        // The indicator below is green only for APPROVED, red only for REJECTED, and yellow for
        // everything else, UNDER_REVIEW included.
        statusText.text = statusDisplay

        // Status indicator drawable
        statusIndicator.setBackgroundResource(
            when (status) {
                "APPROVED" -> R.drawable.bg_circle_green
                "REJECTED" -> R.drawable.bg_circle_red
                else -> R.drawable.bg_circle_yellow
            }
        )

        // ---------------- Lokasi ----------------
        data.lokasi?.let { lokasi ->
            alamatText.text = lokasi.alamat ?: "-"
            // Inside the lokasi block each null part becomes "-"; when lokasi itself is null none
            // of these six views is written, so they keep the layout text or the values from an
            // earlier load.
            padukahanText.text = lokasi.padukuhan ?: "-"
            kelurahanText.text = lokasi.kelurahan ?: "-"
            kapanewonText.text = lokasi.kapanewon ?: "-"
            // Coordinates go through plain toString, so no rounding or formatting is applied.
            latitudeText.text = lokasi.latitude?.toString() ?: "-"
            longitudeText.text = lokasi.longitude?.toString() ?: "-"
        }

        // ---------------- Pertanyaan RTLH ----------------
        displayPertanyaanRtlh(data.pertanyaanRtlh)

        // ---------------- Validasi PKP ----------------
        data.validasiPkp?.let { pkp ->
            pkpStatusText.text = pkp.status ?: "-"
            pkpKeteranganText.text = pkp.keterangan ?: "-"
        }

        // ---------------- Photos ----------------
        data.photos?.let { photos ->
            if (photos.isNotEmpty()) {
                // A non-empty list is handed to the adapter and the strip is shown; an empty list
                // hides the strip, and a null photos field changes neither.
                photosAdapter.submitList(photos)
                photosRecyclerView.visibility = View.VISIBLE
            } else {
                photosRecyclerView.visibility = View.GONE
            }
        }
    }

    private fun displayPertanyaanRtlh(pertanyaan: AmbilPertanyaanRtlh?) {
        // Cleared first because a reload after a status change calls this again and would
        // otherwise append a second set of rows.
        pertanyaanContainer.removeAllViews()

        // Without a questionnaire the container gets one placeholder row and no answer rows.
        if (pertanyaan == null) {
            val tv = TextView(this)
            tv.text = "Data pertanyaan RTLH tidak tersedia"
            tv.textSize = 14f
            tv.setTextColor(resources.getColor(R.color.black, null))
            pertanyaanContainer.addView(tv)
            return
        }

        // Infix to groups left to right, so each entry is Pair(Pair(key, label), value); the key
        // picks the decoding table in toRtlhJawabanLabel and must match its strings exactly, the
        // label is what the admin sees, and rows appear in this list's order.
        val fieldMap = listOf(
            "domicileStatus" to "Status Domisili" to pertanyaan.domicileStatus,
            "dependentsCount" to "Jumlah Tanggungan" to pertanyaan.dependentsCount,
            "employmentStatus" to "Status Pekerjaan" to pertanyaan.employmentStatus,
            "monthlyIncome" to "Pendapatan Bulanan" to pertanyaan.monthlyIncome,
            "monthlyExpenses" to "Pengeluaran Bulanan" to pertanyaan.monthlyExpenses,
            "vehicleOwnership" to "Kepemilikan Kendaraan" to pertanyaan.vehicleOwnership,
            "housingOwnershipStatus" to "Status Kepemilikan Rumah" to pertanyaan.housingOwnershipStatus,
            "ownershipProof" to "Bukti Kepemilikan" to pertanyaan.ownershipProof,
            "ownershipProofType" to "Jenis Bukti Kepemilikan" to pertanyaan.ownershipProofType,
            "houseSize" to "Ukuran Rumah" to pertanyaan.houseSize,
            "floorType" to "Jenis Lantai" to pertanyaan.floorType,
            "roofType" to "Jenis Atap" to pertanyaan.roofType,
            "wallType" to "Jenis Dinding" to pertanyaan.wallType,
            "ventilation" to "Ventilasi" to pertanyaan.ventilation,
            "drinkingWaterSource" to "Sumber Air Minum" to pertanyaan.drinkingWaterSource,
            "lightingSource" to "Sumber Penerangan" to pertanyaan.lightingSource,
            "cookingFuel" to "Bahan Bakar Memasak" to pertanyaan.cookingFuel,
            "toiletFacility" to "Fasilitas Toilet" to pertanyaan.toiletFacility,
            "penyakitKronis" to "Penyakit Kronis" to pertanyaan.penyakitKronis,
            "pendidikan" to "Tingkat Pendidikan" to pertanyaan.pendidikan,
            "bpjs" to "Status BPJS" to pertanyaan.bpjs,
            "bantuanPemerintah" to "Bantuan Pemerintah" to pertanyaan.bantuanPemerintah,
            "totalScore" to "Total Skor" to pertanyaan.totalScore
        )


        // Destructuring splits each entry into the key-label pair and the coded answer.
        for ((keyLabelPair, jawabanValue) in fieldMap) {
            val (key, label) = keyLabelPair
            // The key, not the label, decides how the code is decoded.
            val jawabanText = toRtlhJawabanLabel(jawabanValue, key)
            val tv = TextView(this)
            // Example: key floorType with value 2 gives "Jenis Lantai : Keramik, Parket, Vinyl";
            // totalScore has no table, so 42 gives "Total Skor : 42".
            tv.text = "$label : $jawabanText"
            tv.textSize = 14f
            tv.setTextColor(resources.getColor(R.color.black, null))
            pertanyaanContainer.addView(tv)
        }
    }

    /**
     * Decodes one answer by first choosing the table for the key, then the entry for the value; a
     * null value or a code missing from the chosen table yields "-", and a key with no table falls
     * to the last branch and shows the number itself.
     */
    private fun toRtlhJawabanLabel(value: Int?, key: String): String {
        return when (key) {
            "ownershipProof" -> when (value) {
                // ownershipProof is the only table whose codes start at 0.
                0 -> "Tidak Ada"
                1 -> "Ada"
                else -> "-"
            }
            "bantuanPemerintah" -> when (value) {
                1 -> "Tidak"
                2 -> "Ya, tetapi bukan secara reguler"
                3 -> "Ya, secara reguler"
                else -> "-"
            }
            "dependentsCount" -> when (value) {
                // Codes are one above the headcount they describe: 2 means one dependant, 3 means
                // two.
                1 -> "Tidak ada"
                2 -> "1 Orang"
                3 -> "2 Orang"
                4 -> "< 5 Orang"
                5 -> " > 5 Orang"
                else -> "-"
            }
            "domicileStatus" -> when (value) {
                1 -> "Pendatang, tinggal kurang dari 5 tahun, KK masih dari daerah asal"
                2 -> "Pendatang, tinggal kurang dari 5 tahun, sudah pindah KK sesuai domisili saat ini"
                3 -> "Pendatang, sudah tinggal lebih dari 5 tahun, tapi KK masih dari daerah asal"
                4 -> "Pendatang, sudah tinggal lebih dari 5 tahun dan menetap di lokasi sekarang, dengan KK domisili saat ini"
                5 -> "Asli kota/kabupaten (dengan KK domisili saat ini) dan tinggal menetap di lokasi sekarang"
                else -> "-"
            }
            "employmentStatus" -> when (value) {
                1 -> "Bekerja Tetap"
                2 -> "Tidak tetap/serabutan"
                3 -> "Tidak Bekerja"
                else -> "-"
            }
            "monthlyIncome" -> when (value) {
                // Income and expense codes run downwards: 5 is the lowest band and 1 the band
                // above 2.500.000, so a stored 4 shows "Rp1.000.000 - 1.500.000".
                5 -> "Rp500.000 - 1.000.000"
                4 -> "Rp1.000.000 - 1.500.000"
                3 -> "Rp1.500.000 - 2.000.000"
                2 -> "Rp2.000.000 - 2.500.000"
                1 -> "> 2.500.000"
                else -> "-"
            }
            "monthlyExpenses" -> when (value) {
                5 -> "Rp500.000 - 1.000.000"
                4 -> "Rp1.000.000 - 1.500.000"
                3 -> "Rp1.500.000 - 2.000.000"
                2 -> "Rp2.000.000 - 2.500.000"
                1 -> "> 2.500.000"
                else -> "-"
            }
            "vehicleOwnership" -> when (value) {
                1 -> "Motor"
                2 -> "Sepeda"
                3 -> "Tidak memiliki kendaraan"
                else -> "-"
            }
            "housingOwnershipStatus" -> when (value) {
                1 -> "Hibah Keluarga / Perjanjian Hak Pakai Tanah"
                2 -> "Menumpang Keluarga/Kerabat"
                3 -> "Milik sendiri"
                else -> "-"
            }
            "ownershipProofType" -> when (value) {
                1 -> "Surat Hibah/ Kerelaan"
                2 -> "Letter D/ Letter C"
                3 -> "Hak Guna Bangunan"
                4 -> "Hak Milik"
                else -> "-"
            }
            "houseSize" -> when (value) {
                1 -> "Lebih dari 36 meter persegi (lebih luas dan lega)"
                2 -> "20–36 meter persegi (ukuran rumah kecil 2–3 kamar)"
                3 -> "Kurang dari 20 meter persegi (ukuran 1–2 kamar)"
                else -> "-"
            }
            "floorType" -> when (value) {
                1 -> "Marmer, Granit"
                2 -> "Keramik, Parket, Vinyl"
                3 -> "Kayu, Papan"
                4 -> "Semen, Bata Merah, Ubin, Tegel, Teraso"
                else -> "-"
            }
            "roofType" -> when (value) {
                1 -> "Beton, Genteng"
                2 -> "Kayu, Sirap"
                3 -> "Asbes Gelombang, seng Gelombang"
                4 -> "Jerami, Ijuk, Bambu"
                else -> "-"
            }
            "wallType" -> when (value) {
                1 -> "Tembok"
                2 -> "Kayu/Bambu"
                3 -> "Lainnya"
                // wallType maps codes 1, 2, 3 and 5; a stored 4 produces "-".
                5 -> "Tanah, Bambu"
                else -> "-"
            }
            "ventilation" -> when (value) {
                1 -> "Ada, ventilasi>10%"
                2 -> "Ada, ventilasi<10%"
                3 -> "Tidak Ada"
                else -> "-"
            }
            "drinkingWaterSource" -> when (value) {
                // This table starts at 2, so a stored 1 produces "-".
                2 -> "Air Ledeng (PDAM/Air Perpipaan Resmi), Sumur Bor/Pompa"
                3 -> "Sumur Terlindung, Mata Air Terlindung"
                4 -> "Air Hujan, Sumur Tak Terlindung"
                5 -> "Mata Air Tak Terlindung, Air Permukaan"
                else -> "-"
            }
            "lightingSource" -> when (value) {
                1 -> "Listrik PLN 900 VA"
                2 -> "Listrik PLN 450 VA"
                3 -> "Tidak ada Listrik"
                else -> "-"
            }
            "cookingFuel" -> when (value) {
                // Only codes 1 and 3 are mapped for cooking fuel; a stored 2 produces "-".
                1 -> "Gas Elpiji 3 Kg/Tidak Masak di Rumah"
                3 -> "Kayu Bakar, Arang, Lainnya"
                else -> "-"
            }
            "toiletFacility" -> when (value) {
                1 -> "Memiliki fasilitas BAB pribadi untuk keluarga sendiri"
                2 -> "Memiliki fasilitas BAB, tapi digunakan bersama banyak keluarga"
                3 -> "Tidak memiliki fasilitas BAB pribadi (menggunakan MCK umum atau tidak ada sama sekali)"
                else -> "-"
            }
            "penyakitKronis" -> when (value) {
                1 -> "Tidak Ada"
                2 -> "Ada 1 orang"
                3 -> "Ada 2 orang"
                4 -> ">2 orang"
                else -> "-"
            }
            "pendidikan" -> when (value) {
                1 -> "SMA atau lebih"
                2 -> "SMP"
                3 -> "SD"
                4 -> "Tidak Sekolah"
                else -> "-"
            }
            "bpjs" -> when (value) {
                1 -> "Aktif terdaftar"
                2 -> "Terdaftar tetapi tidak aktif"
                3 -> "Tidak terdaftar"
                else -> "-"
            }
            else -> {
                // default: jika bukan mapping spesifik, tampilkan angka mentah
                value?.toString() ?: "-"
            }
        }
    }

    /**
     * Sends the chosen status; on success it confirms with a toast and calls loadDetailData, which
     * shows the spinner again and rebinds every section from the fresh record, while on failure
     * only the server message appears and the screen keeps its current data.
     */
    private fun updateStatus(newStatus: String) {
        lifecycleScope.launch {
            when (val result = adminDataRepository.updateRtlhStatus(rtlhId, newStatus)) {
                is NetworkResult.Success -> {
                    Toast.makeText(
                        this@AdminRtlhDetailActivity,
                        "Status berhasil diperbarui",
                        Toast.LENGTH_SHORT
                    ).show()
                    loadDetailData()
                }
                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminRtlhDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                }
                is NetworkResult.Loading -> {}
            }
        }
    }

    /**
     * Success closes the activity because the record no longer exists; failure keeps the screen
     * open and shows the message.
     */
    private fun deleteRegistration() {
        lifecycleScope.launch {
            when (val result = adminDataRepository.deleteRtlhRegistration(rtlhId)) {
                is NetworkResult.Success -> {
                    Toast.makeText(
                        this@AdminRtlhDetailActivity,
                        "Pendaftaran berhasil dihapus",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
                is NetworkResult.Error -> {
                    Toast.makeText(this@AdminRtlhDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                }
                is NetworkResult.Loading -> {}
            }
        }
    }

    /**
     * onConfirm runs only from the "Ya" button; "Tidak" has no listener, so it just dismisses the
     * dialog without any call.
     */
    private fun showConfirmationDialog(title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ya") { _, _ -> onConfirm() }
            .setNegativeButton("Tidak", null)
            .show()
    }

    private fun showLoading(show: Boolean) {
        // Both views are always set to opposite visibilities, so spinner and content never show
        // together.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        contentLayout.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Makes the action bar up arrow behave like the back action; returning true marks the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
