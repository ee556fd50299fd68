/*
 * Renders MainActivity with Robolectric's native graphics at a fixed screen size and density, so
 * the image has real pixels and a repeatable size. The main looper is idled before and after the
 * copy: first for layout and drawing, then for the copy's posted work.
 */
package com.example.chessapp

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (not a test): runs MainActivity and writes what it shows to target/screens/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HomeScreenshot {
    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idle()
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            // The finish listener is empty; the idle that follows runs what the request posted to
            // this handler before the bitmap is saved.
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            // mkdirs creates the folder if it is missing. The PNG format is lossless, so the
            // quality value 100 has no effect.
            File("target/screens/home.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
