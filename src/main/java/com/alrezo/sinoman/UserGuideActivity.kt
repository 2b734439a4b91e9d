/*
 * Builds a static help screen from a hard-coded list of sections, each a title with ordered (step
 * title, description) pairs. onCreate inflates one section view per section into
 * guideSectionsContainer, and one numbered step view per step into that section's content layout.
 * A header tap toggles the content and swaps the arrow icon. The toolbar's up arrow closes the
 * screen through onOptionsItemSelected.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Static guide: each section expands to its numbered steps.
 */
class UserGuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_user_guide)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // supportActionBar stays null until the toolbar is installed here, so the two calls below
        // depend on this order.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Panduan Pengguna"

        // List order is screen order, and step numbers come from each step's position in its list,
        // so reordering steps renumbers them.
        val sections = listOf(
            "Masuk dan Daftar Akun" to listOf(
                "Buat akun" to "Pada halaman masuk, tekan Daftar lalu isi nama, email, nomor telepon dan kata sandi.",
                "Verifikasi email" to "Masukkan kode 6 digit yang dikirim ke email Anda.",
                "Masuk" to "Masuk dengan email dan kata sandi yang sudah didaftarkan."
            ),
            "Cek NIK" to listOf(
                "Isi NIK" to "Di beranda, ketik NIK 16 digit pada kolom Cek NIK.",
                "Lihat hasil" to "Tekan Cek NIK untuk melihat status kelayakan NIK tersebut."
            ),
            "Mendaftar Bantuan" to listOf(
                "Pilih jenis bantuan" to "Buka menu Formulir lalu pilih RTLH atau Rusun.",
                "Isi formulir" to "Lengkapi data diri, lokasi rumah dan pertanyaan yang tersedia.",
                "Kirim" to "Periksa kembali data Anda lalu kirim pendaftaran."
            ),
            "Unggah Dokumen" to listOf(
                "Pilih dokumen" to "Di beranda, tekan tombol unggah pada dokumen yang diminta.",
                "Pilih berkas" to "Pilih berkas PDF dari perangkat Anda; statusnya akan berubah setelah terunggah."
            ),
            "Memantau Pendaftaran" to listOf(
                "Status" to "Status pendaftaran tampil di beranda dan di menu Formulir.",
                "Notifikasi" to "Perubahan status pendaftaran muncul di menu Notifikasi."
            )
        )

        val guideSectionsContainer = findViewById<LinearLayout>(R.id.guideSectionsContainer)
        for ((title, steps) in sections) {
            // The container is passed with attachToRoot false so the section gets the container's
            // layout params; it is attached once, at the end of the loop.
            val sectionView = LayoutInflater.from(this).inflate(R.layout.item_guide_section, guideSectionsContainer, false)
            val sectionContentLayout = sectionView.findViewById<LinearLayout>(R.id.sectionContentLayout)
            val expandCollapseImageView = sectionView.findViewById<ImageView>(R.id.expandCollapseImageView)

            sectionView.findViewById<TextView>(R.id.sectionTitleTextView).text = title

            steps.forEachIndexed { index, (stepTitle, stepDescription) ->
                val stepView = LayoutInflater.from(this).inflate(R.layout.item_guide_step, sectionContentLayout, false)
                // forEachIndexed counts from 0, so the first step shows "1"; for "Cek NIK" the
                // steps read 1 and 2.
                stepView.findViewById<TextView>(R.id.stepNumberTextView).text = (index + 1).toString()
                stepView.findViewById<TextView>(R.id.stepTitleTextView).text = stepTitle
                stepView.findViewById<TextView>(R.id.stepDescriptionTextView).text = stepDescription
                sectionContentLayout.addView(stepView)
            }

            // A tap on the header shows or hides the steps.
            sectionView.findViewById<View>(R.id.sectionHeaderLayout).setOnClickListener {
                // The state is read from the current visibility, so INVISIBLE counts as collapsed
                // and a tap makes it VISIBLE.
                val expanded = sectionContentLayout.visibility == View.VISIBLE
                sectionContentLayout.visibility = if (expanded) View.GONE else View.VISIBLE
                // The icon follows the new state: after a collapse it shows ic_expand_more, after
                // an expand ic_expand_less.
                expandCollapseImageView.setImageResource(
                    if (expanded) R.drawable.ic_expand_more else R.drawable.ic_expand_less
                )
            }

            guideSectionsContainer.addView(sectionView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onCreate; finish() closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Every other item goes to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
