/*
 * Checks the full-screen image viewer and the photo preview screen. The viewer is started with
 * intent extras built by fullScreen. One test shows it choosing between a drawable resource and an
 * uploaded image URL, formatting the category label, closing on tap, and closing with a toast when
 * the URL is blank. The uploaded URL comes from ProfileRepository after loginAs, so the viewer
 * loads a file the backend really serves. The preview test writes the PNG bytes to app storage and
 * passes their file Uri.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.alrezo.sinoman.UserScreens.PNG
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.UserScreens.toast
import com.alrezo.sinoman.api.repository.ProfileRepository
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen image (on the PhotoView stand-in) and the photo preview. */
@RunWith(RobolectricTestRunner::class)
class ImageScreensTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    private fun fullScreen(vararg extras: Pair<String, Any>): FullScreenImageActivity = start(
        Intent(app, FullScreenImageActivity::class.java).apply {
            // Int values use the Int overload and every other value is cast to String, so a value
            // of any other type throws ClassCastException.
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String) }
        })

    @Test
    fun theFullScreenImageShowsAResourceOrAServedPhotoWithItsCategoryAndATapCloses() {
        val fromCarousel = fullScreen("imageResId" to R.drawable.carousel_image2, "kategori" to "Rumah Susun (Rusun)")
        val view = fromCarousel.findViewById<PhotoView>(R.id.fullScreenImageView)
        // createdFromResId matches only when the drawable was built from that resource.
        assertEquals(R.drawable.carousel_image2, shadowOf(view.drawable).createdFromResId)
        assertEquals("Rumah Susun (Rusun)", fromCarousel.text(R.id.kategoriTextView))
        // Tapping the image closes the viewer.
        view.performClick()
        assertTrue(fromCarousel.isFinishing)

        loginAs("warga@sinoman.test")
        // Uploads a real image so the viewer later loads a URL the backend serves; getOrThrow
        // fails the test if the upload errors.
        val url = runBlocking {
            ProfileRepository(app).uploadProfileImage(
                MultipartBody.Part.createFormData("image", "atap.png", PNG.toRequestBody("image/png".toMediaType())))
        }.getOrThrow()
        // A URL wins over a resource id; the category is capitalised, "Foto" when absent.
        val served = fullScreen("image_url" to url, "imageResId" to R.drawable.carousel_image1, "kategori" to "atap")
        assertEquals("Atap", served.text(R.id.kategoriTextView))
        // The URL loads asynchronously, so the test waits for the drawable before inspecting it.
        waitUntil { served.findViewById<PhotoView>(R.id.fullScreenImageView).drawable != null }
        // -1 means the drawable was not built from a resource, which shows the URL was used
        // instead of imageResId.
        assertEquals(-1, shadowOf(served.findViewById<PhotoView>(R.id.fullScreenImageView).drawable).createdFromResId)
        assertEquals("Foto", fullScreen("image_url" to url).text(R.id.kategoriTextView))

        // A blank URL and no resource id leave nothing to show.
        val nothing = fullScreen("image_url" to " ", "kategori" to "atap")
        assertEquals("Gambar tidak ditemukan", toast())
        assertTrue(nothing.isFinishing)
    }

    @Test
    fun thePhotoPreviewShowsThePhotoAndItsCategory() {
        val file = File(app.filesDir, "depan.png").apply { writeBytes(PNG) }
        val a = start<PhotoPreviewActivity>(Intent(app, PhotoPreviewActivity::class.java)
            .putExtra("photo_uri", Uri.fromFile(file).toString()).putExtra("kategori", "depan"))
        // The category extra is capitalised into the title.
        assertEquals("Preview Foto Depan", a.text(R.id.titleTextView))
        waitUntil { a.findViewById<ImageView>(R.id.photoImageView).drawable != null }
    }
}
