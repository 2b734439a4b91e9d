/*
 * Shows a single photo with a titled toolbar, taking both the image location and its category as
 * string extras from the launching intent.
 */
package com.alrezo.sinoman

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide

class PhotoPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val photoUri = intent.getStringExtra("photo_uri")
        // A missing category becomes empty, so the title still renders.
        val category = intent.getStringExtra("kategori") ?: ""

        val imageView = findViewById<ImageView>(R.id.photoImageView)
        val titleTextView = findViewById<TextView>(R.id.titleTextView)

        // For example, "rumah" becomes "Preview Foto Rumah".
        titleTextView.text = "Preview Foto ${category.replaceFirstChar { it.uppercase() }}"

        // Without a URI extra nothing is loaded and the view keeps its layout default; Glide ties
        // the load to this activity's lifecycle.
        photoUri?.let {
            val uri = Uri.parse(it)
            Glide.with(this)
                .load(uri)
                .into(imageView)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as back, returning to the previous screen, and returning
        // true reports the event handled.
        onBackPressed()
        return true
    }
}
