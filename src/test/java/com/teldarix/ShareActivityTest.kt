/*
 * Tests ShareActivity's forwarding under Robolectric. A multi-image share intent must start
 * MainActivity with the same action, type, EXTRA_STREAM list and clip data, and with extra
 * from_system_share set to true. The forwarded intent must keep the read and persistable URI
 * grants, add NEW_TASK, CLEAR_TOP and SINGLE_TOP, and leave out NO_HISTORY. ShareActivity must
 * then finish itself. Any other intent, and a null one, must start nothing and just finish.
 */
package com.teldarix

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.dorsator.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Test
    fun aShareIsForwardedToTheLaunchActivity() {
        val photos = listOf(Uri.parse("content://media/external/images/media/1"), Uri.parse("content://media/external/images/media/2"))
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(photos))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY)
            .apply { clipData = ClipData.newRawUri(null, photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
        // Only create() runs, so the forwarding and finish are expected to happen in onCreate.
        val activity = Robolectric.buildActivity(ShareActivity::class.java, share).create().get()

        val forwarded = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "image/*"), listOf(forwarded.action, forwarded.type))
        @Suppress("DEPRECATION")
        assertEquals(photos, forwarded.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(photos, (0 until forwarded.clipData!!.itemCount).map { forwarded.clipData!!.getItemAt(it).uri })
        assertTrue(forwarded.getBooleanExtra("from_system_share", false))
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Masking with the expected flags plus NO_HISTORY checks that all five expected flags are
        // set and NO_HISTORY is not; other flags are ignored. If NO_HISTORY had been copied, the
        // masked value would differ by that bit.
        assertEquals(flags, forwarded.flags and (flags or Intent.FLAG_ACTIVITY_NO_HISTORY))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anythingElseOnlyFinishes() {
        // Covers an ACTION_VIEW intent and a null one: the activity starts nothing and finishes.
        for (intent in listOf(Intent(Intent.ACTION_VIEW).setType("image/*"), null)) {
            val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).create().get()
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(activity.isFinishing)
        }
    }
}
