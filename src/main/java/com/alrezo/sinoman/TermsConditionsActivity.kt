/*
 * Shows a read-only terms-and-conditions screen: a vertical list of fixed text sections, plus a
 * back button that closes it. onCreate sets the layout and then calls three setup steps in a set
 * order, because each later step reads lateinit view fields filled by initializeViews.
 * createTermsSections supplies eleven hard-coded Indonesian sections, which setupRecyclerView
 * hands to TermsAdapter once; nothing afterwards changes the list or the adapter. No state is
 * shared with other screens, and the only exit handled here is finish() from the back button.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alrezo.sinoman.adapters.TermsAdapter
import com.alrezo.sinoman.model.TermsSection

/**
 * Holds no data of its own beyond the three lateinit fields; each is assigned exactly once during
 * onCreate and read only by the setup methods that run after it.
 */
class TermsConditionsActivity : AppCompatActivity() {

    /**
     * Set in initializeViews; setupClickListeners reads it, so calling that method first would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var backButton: ImageButton
    /**
     * Set in initializeViews from the layout inflated in onCreate; setupRecyclerView gives it its
     * layout manager and adapter.
     */
    private lateinit var termsRecyclerView: RecyclerView
    /**
     * Stored as a field, though only setupRecyclerView touches it; it keeps the section list built
     * by createTermsSections for as long as the activity lives.
     */
    private lateinit var termsAdapter: TermsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to precede initializeViews, because findViewById searches only the view hierarchy
        // installed here; called earlier, both lookups would find nothing.
        setContentView(R.layout.activity_terms_conditions)

        // The three calls depend on this order: views are looked up first, then the list is
        // attached to termsRecyclerView, then the listener is set on backButton.
        initializeViews()
        setupRecyclerView()
        setupClickListeners()
    }

    private fun initializeViews() {
        // The generic findViewById takes ImageButton from the field type; if R.id.backButton in
        // the layout is a different view class, the cast fails at runtime with ClassCastException.
        backButton = findViewById(R.id.backButton)
        // The id has to refer to a RecyclerView in activity_terms_conditions, or the inferred cast
        // fails the same way as for backButton.
        termsRecyclerView = findViewById(R.id.termsRecyclerView)
    }

    private fun setupRecyclerView() {
        // Built anew on every onCreate; listOf gives a read-only list, so the shown sections stay
        // the same while the screen is open.
        val termsList = createTermsSections()
        // The adapter gets the list at construction, and no later call here replaces or refreshes
        // it.
        termsAdapter = TermsAdapter(termsList)

        termsRecyclerView.apply {
            // A LinearLayoutManager made with only a context lays out items vertically, top to
            // bottom, in list order; this@ is needed because inside apply, this is the
            // RecyclerView.
            layoutManager = LinearLayoutManager(this@TermsConditionsActivity)
            adapter = termsAdapter
        }
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            // Closes this screen and returns to the activity beneath it in the task; no result is
            // set for the caller.
            finish()
        }
    }

    /**
     * Returns eleven sections in a fixed order, each built from a short upper-case title and an
     * Indonesian body text; bodies use \n between numbered items and \n\n between sub-blocks, so
     * items appear on separate lines only if the view that renders them keeps newlines.
     */
    private fun createTermsSections(): List<TermsSection> {
        // The argument order here is the on-screen order; adding, removing or moving a
        // TermsSection below is enough to change the content, since nothing else in this activity
        // refers to single sections.
        return listOf(
            TermsSection(
                "DASAR HUKUM",
                "Aplikasi SINOMAN (Sistem Informasi Antrean Perumahan) dikembangkan berdasarkan:\n\n" +
                        "1. Undang-Undang Nomor 1 Tahun 2011 tentang Perumahan dan Kawasan Permukiman\n" +
                        "2. Peraturan Pemerintah Nomor 14 Tahun 2016 tentang Penyelenggaraan Perumahan dan Kawasan Permukiman\n" +
                        "3. Peraturan Menteri PUPR Nomor 07 Tahun 2018 tentang Bantuan Stimulan Perumahan Swadaya\n" +
                        "4. Undang-Undang Nomor 14 Tahun 2008 tentang Keterbukaan Informasi Publik\n" +
                        "5. Undang-Undang Nomor 27 Tahun 2022 tentang Pelindungan Data Pribadi\n" +
                        "6. Peraturan Daerah yang berlaku di wilayah setempat"
            ),

            TermsSection(
                "DEFINISI",
                "1. SINOMAN adalah Sistem Informasi Antrean Perumahan yang dikelola oleh Pemerintah Daerah\n" +
                        "2. Pengguna adalah masyarakat yang menggunakan aplikasi SINOMAN\n" +
                        "3. Data Pribadi adalah data tentang orang perseorangan yang teridentifikasi atau dapat diidentifikasi\n" +
                        "4. RTLH adalah Rumah Tidak Layak Huni\n" +
                        "5. RUSUN adalah Rumah Susun\n" +
                        "6. Bantuan Perumahan adalah bantuan stimulan yang diberikan pemerintah untuk perbaikan atau pembangunan rumah"
            ),

            TermsSection(
                "SYARAT PENGGUNAAN",
                "Dengan menggunakan aplikasi SINOMAN, Pengguna menyetujui:\n\n" +
                        "1. Memberikan data dan informasi yang benar, akurat, dan terkini\n" +
                        "2. Tidak menyalahgunakan aplikasi untuk kepentingan yang melanggar hukum\n" +
                        "3. Menjaga kerahasiaan akun dan kata sandi\n" +
                        "4. Tidak menduplikasi atau memalsukan data pendaftaran\n" +
                        "5. Menggunakan aplikasi sesuai dengan tujuan yang telah ditetapkan\n" +
                        "6. Mematuhi semua peraturan perundang-undangan yang berlaku"
            ),

            TermsSection(
                "HAK DAN KEWAJIBAN PENGGUNA",
                "HAK PENGGUNA:\n" +
                        "1. Mendapatkan layanan pendaftaran bantuan perumahan secara transparan\n" +
                        "2. Memperoleh informasi status pendaftaran secara real-time\n" +
                        "3. Mendapatkan perlindungan data pribadi sesuai peraturan yang berlaku\n" +
                        "4. Mengajukan keluhan atau saran terkait layanan\n\n" +
                        "KEWAJIBAN PENGGUNA:\n" +
                        "1. Melengkapi data dan dokumen yang dipersyaratkan dengan benar\n" +
                        "2. Memperbarui data jika terjadi perubahan\n" +
                        "3. Mengikuti prosedur verifikasi yang ditetapkan\n" +
                        "4. Melaporkan jika terjadi penyalahgunaan akun"
            ),

            TermsSection(
                "PERSYARATAN BANTUAN PERUMAHAN",
                "Sesuai dengan Peraturan Menteri PUPR Nomor 07 Tahun 2018:\n\n" +
                        "PERSYARATAN UMUM:\n" +
                        "1. Warga Negara Indonesia\n" +
                        "2. Memiliki KTP dan KK yang masih berlaku\n" +
                        "3. Berpenghasilan rendah sesuai kriteria yang ditetapkan\n" +
                        "4. Belum pernah menerima bantuan perumahan dari pemerintah\n" +
                        "5. Memiliki lahan atau hunian yang memenuhi syarat\n\n" +
                        "PERSYARATAN KHUSUS RTLH:\n" +
                        "1. Kondisi rumah tidak layak huni berdasarkan penilaian teknis\n" +
                        "2. Luas lantai minimal 36 m²\n" +
                        "3. Memiliki akses jalan dan utilitas dasar\n\n" +
                        "PERSYARATAN KHUSUS RUSUN:\n" +
                        "1. Tidak memiliki rumah atau lahan\n" +
                        "2. Berdomisili di wilayah yang ditetapkan\n" +
                        "3. Memenuhi kriteria sosial ekonomi yang ditetapkan"
            ),

            TermsSection(
                "PERLINDUNGAN DATA PRIBADI",
                "Berdasarkan UU No. 27 Tahun 2022 tentang Pelindungan Data Pribadi:\n\n" +
                        "1. Data pribadi Pengguna akan diproses sesuai dengan tujuan pengumpulan\n" +
                        "2. Data tidak akan dibagikan kepada pihak ketiga tanpa persetujuan\n" +
                        "3. Pengguna berhak mengakses, memperbaiki, dan menghapus data pribadi\n" +
                        "4. Sistem menggunakan enkripsi untuk melindungi data\n" +
                        "5. Akses data dibatasi hanya untuk petugas yang berwenang\n" +
                        "6. Data akan disimpan sesuai dengan ketentuan retensi yang berlaku"
            ),

            TermsSection(
                "PROSES VERIFIKASI DAN PENILAIAN",
                "1. Semua pendaftaran akan melalui proses verifikasi administratif dan teknis\n" +
                        "2. Petugas berwenang akan melakukan survei lapangan untuk validasi data\n" +
                        "3. Penilaian dilakukan berdasarkan kriteria objektif yang telah ditetapkan\n" +
                        "4. Hasil penilaian akan diumumkan secara transparan\n" +
                        "5. Pengguna dapat mengajukan sanggahan jika tidak setuju dengan hasil penilaian\n" +
                        "6. Keputusan akhir berada pada komite yang telah ditetapkan"
            ),

            TermsSection(
                "LARANGAN DAN SANKSI",
                "LARANGAN:\n" +
                        "1. Memberikan data atau dokumen palsu\n" +
                        "2. Mendaftarkan lebih dari satu kali untuk program yang sama\n" +
                        "3. Menyalahgunakan aplikasi untuk kepentingan komersial\n" +
                        "4. Mengganggu sistem atau melakukan tindakan yang merugikan\n\n" +
                        "SANKSI:\n" +
                        "1. Pembatalan pendaftaran\n" +
                        "2. Pemblokiran akun secara permanen\n" +
                        "3. Pelaporan kepada pihak berwajib jika melanggar hukum\n" +
                        "4. Tuntutan ganti rugi jika menimbulkan kerugian"
            ),

            TermsSection(
                "PENYELESAIAN SENGKETA",
                "1. Sengketa yang timbul akan diselesaikan melalui musyawarah mufakat\n" +
                        "2. Jika tidak tercapai kesepakatan, dapat menggunakan mekanisme mediasi\n" +
                        "3. Sebagai upaya terakhir, sengketa akan diselesaikan melalui pengadilan\n" +
                        "4. Hukum yang berlaku adalah hukum Republik Indonesia\n" +
                        "5. Pengadilan yang berwenang adalah pengadilan di wilayah domisili Pengguna"
            ),

            TermsSection(
                "KETENTUAN LAIN-LAIN",
                "1. Syarat dan ketentuan ini dapat berubah sewaktu-waktu dengan pemberitahuan\n" +
                        "2. Perubahan akan berlaku setelah diumumkan dalam aplikasi\n" +
                        "3. Pengguna yang tidak menyetujui perubahan dapat menghentikan penggunaan aplikasi\n" +
                        "4. Ketentuan yang tidak diatur dalam syarat ini mengacu pada peraturan yang berlaku\n" +
                        "5. Jika ada ketentuan yang tidak berlaku, ketentuan lainnya tetap berlaku"
            ),

            TermsSection(
                "KONTAK DAN PENGADUAN",
                "Untuk informasi lebih lanjut atau pengaduan, dapat menghubungi:\n\n" +
                        "📧 Email: info@layanan.example\n" +
                        "📞 Telepon: (0000) 555-0100\n" +
                        "📍 Alamat: Kantor Dinas Perumahan dan Kawasan Permukiman\n\n" +
                        "Jam Layanan:\n" +
                        "Senin - Jumat: 08.00 - 16.00 WIB\n" +
                        "Sabtu: 08.00 - 12.00 WIB\n\n" +
                        "Atau melalui fitur bantuan dalam aplikasi SINOMAN."
            )
        )
    }
}
