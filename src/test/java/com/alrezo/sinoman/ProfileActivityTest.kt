/*
 * Checks the profile screen against the test backend. The first test reads the four fields and
 * sees a blank name refused with the backend's message. It then saves trimmed changes and confirms
 * them first on the backend's user record and then on a fresh screen. The second test plays the
 * image picker by answering its result with a file Uri. It checks that the backend serves the
 * uploaded bytes and that both the open screen and a reopened one show a loaded photo.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.alrezo.sinoman.UserScreens.PNG
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.served
import com.alrezo.sinoman.UserScreens.showsLoadedPhoto
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.UserScreens.toast
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Editing the profile: saved on the stand-in and shown back; a new photo uploaded. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * The order matters: the expected lists below follow name, email, phone and about me.
     */
    private val fields = listOf(R.id.nameEditText, R.id.emailEditText, R.id.phoneEditText, R.id.aboutMeEditText)

    @Test
    fun changesAreSavedOnTheStandInAndShownBack() {
        loginAs("warga@sinoman.test")
        val a = start<ProfileActivity>()
        assertEquals(listOf("Budi Santoso", "warga@sinoman.test", "081300000005", "Warga Karangmalang"), fields.map { a.text(it) })

        // An empty name is refused by the stand-in, whose message is shown.
        a.findViewById<EditText>(R.id.nameEditText).setText(" ")
        a.findViewById<Button>(R.id.saveButton).performClick()
        // The toast appears only after the backend answers, so it is polled.
        waitUntil { toast() == "Nama wajib diisi" }

        // The trailing space is trimmed before saving, as the backend record checked below shows.
        a.findViewById<EditText>(R.id.nameEditText).setText("Budi Santosa ")
        a.findViewById<EditText>(R.id.phoneEditText).setText("081399999999")
        a.findViewById<EditText>(R.id.aboutMeEditText).setText("Ketua RT 05")
        a.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil { toast() == "Profil berhasil diperbarui" }
        val user = TestBackend.stub.findUser("warga@sinoman.test")!!
        // These values are read from the backend's record, not the screen, to prove the save
        // reached the backend.
        assertEquals(listOf("Budi Santosa", "081399999999", "Ketua RT 05"), listOf(user.name, user.phone, user.aboutMe))

        val again = start<ProfileActivity>()
        assertEquals(listOf("Budi Santosa", "warga@sinoman.test", "081399999999", "Ketua RT 05"), fields.map { again.text(it) })
    }

    @Test
    fun aPickedPhotoIsUploadedAndShown() {
        loginAs("siti@sinoman.test")
        val a = start<ProfileActivity>()
        a.findViewById<Button>(R.id.changePhotoButton).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        // The photo button opens a generic content picker for any image type.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.action, picker.type))
        // The test plays the picker with a file:// Uri of a photo it wrote.
        val file = File(a.filesDir, "foto_siti.png").apply { writeBytes(PNG) }
        // receiveResult delivers RESULT_OK with the file Uri, as if the picker had returned it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { toast() == "Foto profil berhasil diperbarui" }
        // served returns the bytes stored at the user's profileImage path, and these must equal
        // the bytes written above.
        assertArrayEquals(PNG, served(TestBackend.stub.findUser("siti@sinoman.test")!!.profileImage!!))
        waitUntil { a.findViewById<ImageView>(R.id.profileImageView).showsLoadedPhoto() }
        // Reopened, the screen shows the new photo from the cached user.
        val again = start<ProfileActivity>()
        waitUntil { again.findViewById<ImageView>(R.id.profileImageView).showsLoadedPhoto() }
    }
}
