/*
 * Tests NToolsModule's delete confirmation, built from PhotosPackage as React Native would build
 * it. With a resumed activity, createDeleteRequest shows an intent sender with the module's
 * request code. The clip data of the activity that sender starts carries one Images content URI
 * for each id. The promise settles only when RecordingReactContext passes on an activity result
 * with that code: true for OK, false for cancel. Without a current activity the promise is
 * rejected at once. MediaStoreProvider is installed under the MediaStore authority before each
 * request.
 */
package com.dorsator.ntools

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dorsator.PhotosPackage
import com.dorsator.stubs.MediaStoreProvider
import com.dorsator.stubs.RecordingPromise
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NToolsModuleTest {
    /**
     * Declared before tools so it captures the handler in place before PhotosPackage builds
     * CrashLoggerModule, which installs its own.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val context = RecordingReactContext(ApplicationProvider.getApplicationContext())
    private val tools = PhotosPackage().createNativeModules(context).filterIsInstance<NToolsModule>().single()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    @Test
    fun aDeleteRequestIsShownAndItsResultSettlesThePromise() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        context.onHostResume(activity)
        val promise = RecordingPromise()
        // Ids 42 and 7 become EXTERNAL_CONTENT_URI/42 and /7, in the order given, as the assertion
        // below checks.
        tools.createDeleteRequest(JavaOnlyArray.of(42, 7), promise)

        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(467081, request.requestCode)
        // Sending the request starts its activity; the clip data of that started intent is where
        // the URIs can be read.
        request.send()
        val clip = shadowOf(activity.application).nextStartedActivity.clipData!!
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        assertEquals(listOf("$images/42", "$images/7"), (0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() })
        // Showing the confirmation leaves the promise open until a result arrives.
        assertEquals(emptyList<RecordingPromise.Settled>(), promise.settled)

        // Another request code is not this module's; then the user's answer settles it once.
        context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        context.onActivityResult(activity, 467081, Activity.RESULT_OK, Intent())
        context.onActivityResult(activity, 467081, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf(RecordingPromise.Settled(true)), promise.settled)

        val declined = RecordingPromise()
        tools.createDeleteRequest(JavaOnlyArray.of(9), declined)
        shadowOf(activity).lastIntentSenderRequest.send()
        val declinedClip = shadowOf(activity.application).nextStartedActivity.clipData!!
        assertEquals(listOf("$images/9"), (0 until declinedClip.itemCount).map { declinedClip.getItemAt(it).uri.toString() })
        // A cancel settles false even with null data.
        context.onActivityResult(activity, 467081, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(RecordingPromise.Settled(false)), declined.settled)
    }

    @Test
    fun withoutAnActivityTheRequestIsRejectedAndALateResultIsIgnored() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val promise = RecordingPromise()
        tools.createDeleteRequest(JavaOnlyArray.of(42), promise)
        context.onActivityResult(activity, 467081, Activity.RESULT_OK, null)
        assertEquals(listOf("E_FAILED_TO_SHOW_CONFIRM"), promise.settled.map { it.code })
    }
}
