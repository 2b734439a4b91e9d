/*
 * Registers version 300 with known APK bytes on TestBackend.stub. It then checks that
 * AppUpdateManager reports that version and that the downloaded file holds exactly those bytes
 * when read back through its content Uri.
 */
package com.alrezo.sinoman

import androidx.core.content.FileProvider
import android.net.Uri
import com.alrezo.sinoman.utils.AppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Test
    fun findsTheNewestVersionAndDownloadsItsApk() {
        val app = RuntimeEnvironment.getApplication()
        val apk = "apk body of 3.0.0".toByteArray()
        TestBackend.stub.addVersion(300, "3.0.0", apk = apk)
        val manager = AppUpdateManager(app)

        val version = runBlocking { manager.checkForUpdate() }!!.version!!
        assertEquals(300, version.versionCode)

        var downloaded: Uri? = null
        // The download reports its Uri only through this callback, so the test polls until the
        // callback has run.
        manager.downloadUpdate(version) { downloaded = it }
        waitUntil { downloaded != null }
        // The FileProvider has to be registered with Robolectric before the content resolver can
        // open the downloaded Uri.
        Robolectric.setupContentProvider(FileProvider::class.java)
        assertArrayEquals(apk, app.contentResolver.openInputStream(downloaded!!)!!.use { it.readBytes() })
    }
}
