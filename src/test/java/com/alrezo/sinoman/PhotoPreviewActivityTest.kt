package com.alrezo.sinoman

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoPreviewActivityTest {
    @Test
    fun showsTheCategoryInTheTitle() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity::class.java)
            .putExtra("photo_uri", "file:///nonexistent.jpg")
            .putExtra("kategori", "depan")
        val activity = Robolectric.buildActivity(PhotoPreviewActivity::class.java, intent).setup().get()
        assertEquals("Preview Foto Depan", activity.findViewById<TextView>(R.id.titleTextView).text.toString())
    }
}
