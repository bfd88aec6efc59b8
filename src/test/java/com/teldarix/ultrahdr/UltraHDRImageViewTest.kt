/*
 * Drives the image view through the package's third view manager, changing its src prop and
 * checking the bitmap held by the view's drawable. One test loads a file URI and then a content
 * URI served by the stub media store provider. The other checks that a null, missing or
 * unresolvable source leaves the shown bitmap as it was.
 */
package com.teldarix.ultrahdr

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import com.dorsator.PhotosPackage
import com.dorsator.stubs.MediaStoreProvider
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UltraHDRImageViewTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own activity, context and
     * view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = RecordingReactContext(activity.application)

    @Suppress("UNCHECKED_CAST")
    private val manager = PhotosPackage().createViewManagers(context)[2] as ViewManager<UltraHDRImageView, *>
    /**
     * Tag 11 and no initial props: src is only ever set through setSrc.
     */
    private val view = manager.createView(11, ThemedReactContext(context, activity), null, null, JSResponderHandler())

    private fun setSrc(src: String?) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("src", src)))

    private fun shown() = (view.drawable as BitmapDrawable).bitmap

    /**
     * Fills the bitmap with one opaque color and compresses it in the given format at quality 90.
     */
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.eraseColor(0xFF3366CC.toInt()) }
            .let { bitmap -> ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray() }

    private fun pngFile() = File(activity.cacheDir, "photo.png").apply { writeBytes(image(64, 48, Bitmap.CompressFormat.PNG)) }

    @Test
    fun srcShowsTheImageOfAFileOrContentUri() {
        setSrc("file://${pngFile().path}")
        assertEquals(listOf(64, 48), listOf(shown().width, shown().height))

        // Registers the stub under the media authority, so the Downloads insert and the stream
        // write land in its row and backing file.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues())!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(image(30, 20, Bitmap.CompressFormat.JPEG)) }
        setSrc(uri.toString())
        assertEquals(listOf(30, 20), listOf(shown().width, shown().height))
    }

    @Test
    fun aNullOrUnreadableSrcKeepsTheImageItHad() {
        setSrc("file://${pngFile().path}")
        val before = shown()
        setSrc(null)
        setSrc("file://${activity.cacheDir}/missing.png")
        setSrc("content://nobody/1")
        // assertSame checks identity: none of the three failed updates replaced the bitmap.
        assertSame(before, shown())
    }
}
