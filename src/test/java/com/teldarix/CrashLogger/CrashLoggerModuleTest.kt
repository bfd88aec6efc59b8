/*
 * Tests the crash logger as React Native gets it from PhotosPackage. saveLog appends each entry
 * plus a newline to crash.log in the app's files directory, and getLogs returns that text.
 * exportLogToDownload inserts a Downloads row through MediaStoreProvider, copies the log into it
 * and resolves "Download/" plus the row's display name. clearLogs empties the log, after which
 * export is rejected with NO_LOG. Building the module installs a default uncaught-exception
 * handler, which logs the crash and exits with status 1. Each test restores the saved handler
 * afterwards.
 */
package com.teldarix.CrashLogger

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dorsator.PhotosPackage
import com.dorsator.stubs.MediaStoreProvider
import com.dorsator.stubs.RecordingPromise
import com.dorsator.stubs.RecordingReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashLoggerModuleTest {
    /**
     * Must stay above logger: field initialisers run in order, so this captures the handler from
     * before the module installs its own.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val context = RecordingReactContext(ApplicationProvider.getApplicationContext())

    /** The module as React Native gets it from the app's package (building it installs the handler). */
    private val logger = PhotosPackage().createNativeModules(context).filterIsInstance<CrashLoggerModule>().single()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    /**
     * The promise is settled before getLogs returns, since single() would throw on an empty list.
     */
    private fun logs() = RecordingPromise().also { logger.getLogs(it) }.settled.single().value

    @Test
    fun logsAreSavedReadExportedToDownloadsAndCleared() {
        val mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        logger.saveLog("first")
        logger.saveLog("second")
        assertEquals("first\nsecond\n", logs())

        // The display name is read from the row the provider recorded, so the name is checked by
        // pattern rather than by an exact time-based value.
        val exported = RecordingPromise().also { logger.exportLogToDownload(it) }.settled.single().value as String
        val row = mediaStore.rows.single()
        assertEquals("Download/${row.values.getAsString(MediaStore.Downloads.DISPLAY_NAME)}", exported)
        assertTrue(exported, Regex("Download/mt_photos_crash_\\d+\\.log").matches(exported))
        // Removing the row's id leaves the Downloads collection URI, which shows where the row was
        // inserted.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentUris.removeId(row.uri))
        assertEquals("first\nsecond\n", row.file.readText())

        val cleared = RecordingPromise().also { logger.clearLogs(it) }
        assertEquals(listOf(RecordingPromise.Settled(true)), cleared.settled)
        assertEquals("", logs())

        val noLog = RecordingPromise().also { logger.exportLogToDownload(it) }.settled.single()
        assertEquals("NO_LOG", noLog.code)
    }

    @Test
    fun aLogOverHalfAMebibyteIsEmptiedBeforeTheNextEntry() {
        // 524287 x's plus a newline is exactly 524288 chars. The next entry is still appended,
        // giving 524288 + 16 ("kept at the cap" and its newline), so a log only over that size is
        // emptied. The third save finds 524304 and starts afresh.
        logger.saveLog("x".repeat(512 * 1024 - 1))
        logger.saveLog("kept at the cap")
        assertEquals(512 * 1024 + 16, (logs() as String).length)
        logger.saveLog("after the cap")
        assertEquals("after the cap\n", logs())
    }

    @Test
    fun anUncaughtExceptionIsLoggedAndThenTheProcessExits() {
        class Exit(val status: Int) : SecurityException()
        // This security manager allows every permission but turns System.exit into an Exit
        // exception carrying the status, so the handler's exit does not end the test JVM. finally
        // removes it again before any assertion.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        val exit = try {
            assertThrows(Exit::class.java) {
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(1, exit.status)
        // The handler writes the exception's toString and then its stack trace to crash.log before
        // exiting.
        val log = File(context.filesDir, "crash.log").readText()
        assertTrue(log, log.startsWith("Android Crash: java.lang.IllegalStateException: boom\n\tat "))

        // Here forceNativeCrash surfaces as a RuntimeException thrown to the caller.
        assertThrows(RuntimeException::class.java) { logger.forceNativeCrash() }
    }
}
