/*
 * Shows one image full screen in a zoomable PhotoView, chosen from the launching intent: a
 * non-blank "image_url" loaded by Glide wins over an "imageResId" drawable, and with neither the
 * activity shows a toast and closes. The "kategori" extra, with its first letter capitalized,
 * labels the image, or "Foto" if it is absent; a tap closes the screen.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

class FullScreenImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)

        val photoview   = findViewById<PhotoView>(R.id.fullScreenImageView)
        val kategoriTxt = findViewById<TextView>(R.id.kategoriTextView)

        val imageUrl = intent.getStringExtra("image_url")
        // getIntExtra returns -1 when the extra is missing, so the check below treats -1 as no
        // resource.
        val resId    = intent.getIntExtra("imageResId", -1)
        val kategori = intent.getStringExtra("kategori")
        kategoriTxt.text = kategori?.replaceFirstChar { it.uppercase() } ?: "Foto"

        when {
            !imageUrl.isNullOrBlank() -> {
                // URL gambar: muat dengan Glide ke PhotoView
                Glide.with(this)
                    .load(imageUrl)
                    .into(photoview)
            }

            resId != -1 -> {
                photoview.setImageResource(resId)
            }

            else -> {
                Toast.makeText(this, "Gambar tidak ditemukan", Toast.LENGTH_SHORT).show()
                // The return stops onCreate here, so no click listener is set on an activity that
                // is already finishing.
                finish(); return
            }
        }

        // Klik untuk tutup
        photoview.setOnClickListener { finish() }
    }
}
