/*
 * Builds the help screen at runtime. The question and answer pairs are inflated one by one from
 * item_faq into faqContainer, and each row gets its own handler that toggles the answer and swaps
 * the arrow icon. The contact block sets the email and phone text and makes each open the mail or
 * dial app, and a button opens UserGuideActivity. The bottom navigation is wired last, with the
 * Help tab marked.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Static help screen: questions that expand to their answer, and the contact details.
 */
class HelpActivity : AppCompatActivity() {

    private lateinit var bottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Bantuan"

        setupFaq()
        setupContact()
        bottomNavigation = findViewById(R.id.bottomNavigation)
        setupBottomNavigation(bottomNavigation, R.id.nav_help)
    }

    private fun setupFaq() {
        // The order of the pairs here is the order on screen.
        val faqs = listOf(
            "Apa itu SINOMAN?" to "SINOMAN adalah aplikasi untuk mendaftarkan rumah tangga sebagai calon penerima bantuan perumahan (RTLH, Rusun dan BSPS) dan memantau status pendaftarannya.",
            "Siapa yang dapat mendaftar?" to "Warga yang memiliki NIK dan belum memiliki rumah layak huni. Gunakan fitur Cek NIK di beranda untuk memeriksa kelayakan.",
            "Bagaimana cara mendaftar bantuan?" to "Buka menu Formulir, pilih jenis bantuan, lalu isi data diri, lokasi dan pertanyaan yang tersedia hingga selesai.",
            "Dokumen apa yang perlu diunggah?" to "Untuk RTLH: KTP, KK, SKTM dan surat keterangan penghasilan. Untuk Rusun: KTP dan KK. Dokumen diunggah dari beranda dalam format PDF.",
            "Bagaimana cara melihat status pendaftaran?" to "Status pendaftaran tampil di beranda dan di menu Formulir. Perubahan status juga muncul di menu Notifikasi.",
            "Pendaftaran saya ditolak, apa yang harus dilakukan?" to "Hapus pendaftaran yang ditolak di menu Formulir, lalu buat pendaftaran baru dengan data yang sudah diperbaiki."
        )

        val faqContainer = findViewById<LinearLayout>(R.id.faqContainer)
        for ((question, answer) in faqs) {
            // Inflated with attachToRoot false so the container's layout params apply; the view is
            // then added once by addView below.
            val faqView = LayoutInflater.from(this).inflate(R.layout.item_faq, faqContainer, false)
            val faqAnswerTextView = faqView.findViewById<TextView>(R.id.faqAnswerTextView)
            val faqExpandCollapseImageView = faqView.findViewById<ImageView>(R.id.faqExpandCollapseImageView)

            faqView.findViewById<TextView>(R.id.faqQuestionTextView).text = question
            faqAnswerTextView.text = answer

            // A tap on the question shows or hides its answer.
            faqView.findViewById<View>(R.id.faqHeaderLayout).setOnClickListener {
                // The answer's own visibility is the only state, so no per-row flag is kept.
                // Opening an answer switches the icon to ic_expand_less.
                val expanded = faqAnswerTextView.visibility == View.VISIBLE
                faqAnswerTextView.visibility = if (expanded) View.GONE else View.VISIBLE
                faqExpandCollapseImageView.setImageResource(
                    if (expanded) R.drawable.ic_expand_more else R.drawable.ic_expand_less
                )
            }

            // Rows are appended in loop order, below whatever faqContainer already holds in the
            // layout.
            faqContainer.addView(faqView)
        }
    }

    private fun setupContact() {
        val emailTextView = findViewById<TextView>(R.id.emailTextView)
        val phoneTextView = findViewById<TextView>(R.id.phoneTextView)
        emailTextView.text = "info@layanan.example"
        // The link targets below repeat these values, so a change here must be made there too.
        phoneTextView.text = "(0000) 555-0100"

        emailTextView.setOnClickListener {
            // ACTION_SENDTO with a mailto Uri offers only email apps.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@layanan.example")))
        }

        phoneTextView.setOnClickListener {
            // ACTION_DIAL only fills in the number in the dialer and needs no call permission.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:00005550100")))
        }

        // Unlike the bottom navigation, this does not finish the help screen, so Back returns
        // here.
        findViewById<Button>(R.id.appGuideButton).setOnClickListener {
            startActivity(Intent(this, UserGuideActivity::class.java))
        }
    }
}
