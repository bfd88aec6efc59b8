/*
 * Checks the image helpers: thumbnail decoding through both decode paths, with its bounds and
 * failure cases, and the battery optimization query against the shadow PowerManager.
 */
package com.teldarix.ntools

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageHelpersTest {
    @get:Rule val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Writes a blank PNG of the given size into a fresh temporary file.
     */
    private fun png(width: Int, height: Int) = folder.newFile().also { file ->
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Null-safe, so a failed decode compares as null.
     */
    private fun size(bitmap: Bitmap?) = bitmap?.let { listOf(it.width, it.height) }

    @Test
    fun thumbnailsFitTheBoxAndKeepTheAspectRatio() {
        // A thumbnail scales by the smaller of the two box ratios: 400 by 200 into 100 by 100
        // scales by 0.25 to 100 by 50; 300 by 400 into 200 by 120 scales by min(0.67, 0.3) = 0.3
        // to 90 by 120.
        assertEquals(listOf(100, 50), size(decodeBitmapThumbnail(png(400, 200).path, 100, 100)))
        assertEquals(listOf(90, 120), size(Api28ImageDecoderThumbnail.decode(png(300, 400), 200, 120)))
    }

    @Test
    fun aSmallImageIsNotEnlargedAndAFileThatIsNoImageGivesNull() {
        assertEquals(listOf(40, 30), size(decodeBitmapThumbnail(png(40, 30).path, 100, 100)))
        val text = File(folder.root, "notes.txt").apply { writeText("no image") }
        assertNull(decodeBitmapThumbnail(text.path, 100, 100))
    }

    @Test
    fun batteryOptimizationIsThePowerManagersAnswer() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.dorsator", true)
        assertTrue(context.queryBatteryOptimizeStatus("com.dorsator"))
        assertFalse(context.queryBatteryOptimizeStatus("com.other"))
        // Context's class-based getSystemService resolves through the name-based one, so this
        // override makes any PowerManager lookup give null, which must read as not ignoring
        // optimizations.
        val noPowerManager = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = null
        }
        assertFalse(noPowerManager.queryBatteryOptimizeStatus("com.dorsator"))
    }
}
