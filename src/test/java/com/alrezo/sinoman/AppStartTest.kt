/*
 * Launches the app the way the system would. It builds a MAIN/LAUNCHER intent for the package,
 * resolves it through Robolectric's PackageManager, creates the matching activity with setup(),
 * and then renders its window to a PNG. Native graphics mode makes the drawing real, and the fixed
 * 360x640dp xhdpi qualifiers fix the size of the picture.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would: the stand-in backend runs, the manifest's MAIN/LAUNCHER activity is
 * resolved through the PackageManager and created, and its first screen is drawn to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Test
    fun launcherActivityStartsAndDrawsTheFirstScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Throws a NullPointerException if no activity in the manifest declares the launcher
        // filter.
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        val activityClass = Class.forName(info.name).asSubclass(Activity::class.java)
        // setClassName makes the copied intent explicit for the resolved activity, as the system
        // would deliver it.
        val activity = Robolectric.buildActivity(activityClass, Intent(launch).setClassName(app, info.name)).setup().get()
        waitUntil { true }

        assertEquals(MainActivity::class.java.name, info.name)
        assertEquals("Mulai", activity.findViewById<Button>(R.id.nextButton).text.toString())

        val root = activity.window.decorView.rootView
        // Uses the root's laid-out size. A width or height of zero would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run. mkdirs creates
        // target/screenshots if it is missing.
        val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only checks that the file is not empty, not what the image shows.
        assertTrue(file.length() > 0)
    }
}
