/*
 * Keeps a size-capped text log in app-private storage and exposes save, read, clear and export
 * calls to React Native. It also installs a process-wide uncaught-exception handler that writes
 * the stack trace to the same file before exiting. All methods share the one crash.log file, and
 * exportLogToDownload copies its content into the public Downloads collection through MediaStore.
 */
package com.teldarix.CrashLogger

import android.content.ContentValues
import android.provider.MediaStore
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream

class CrashLoggerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val logFile = File(reactContext.filesDir, "crash.log")

  init {
    // Installed when the module is constructed, this replaces the default handler for every
    // thread, and the trace is written synchronously before the process ends.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
      saveToFile("Android Crash: ${Log.getStackTraceString(throwable)}")
      System.exit(1)
    }
  }

  override fun getName() = "CrashLoggerModule"

  private fun saveToFile(text: String) {
    try {
      // The cap is 512 * 1024 = 524288 bytes. Once it is exceeded, the whole file is emptied
      // before the next append, so old entries are dropped all at once.
      if (logFile.exists() && logFile.length() > 512 * 1024) {
        logFile.writeText("")
      }

      // Appending with a trailing newline gives one entry per line. Errors are printed and
      // swallowed, so logging never throws into the caller or the crash handler.
      FileOutputStream(logFile, true).use { stream ->
        stream.write(("$text\n").toByteArray())
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @ReactMethod
  fun saveLog(log: String) {
    saveToFile(log)
  }

  @ReactMethod
  fun getLogs(promise: Promise) {
    try {
      val logs =
          if (logFile.exists()) {
            logFile.readText()
          } else ""
      promise.resolve(logs)
    } catch (e: Exception) {
      promise.reject("ERR", e)
    }
  }

  @ReactMethod
  fun clearLogs(promise: Promise) {
    if (logFile.exists()) {
      logFile.delete()
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun forceNativeCrash() {
    throw RuntimeException("Force crash from React Native")
  }

  @ReactMethod
  fun exportLogToDownload(promise: Promise) {
    try {
      if (!logFile.exists()) {
        promise.reject("NO_LOG", "No crash.log file found")
        return
      }

      val logContent = logFile.readText()
      val resolver = reactContext.contentResolver
      val fileName = "mt_photos_crash_${System.currentTimeMillis()}.log"

      val values =
          ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/")
          }

      val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
      if (uri == null) {
        promise.reject("ERR", "Failed to create file in Downloads")
        return
      }

      // If the resolver returns no stream, nothing is written, yet the promise still resolves with
      // the path.
      resolver.openOutputStream(uri)?.use { it.write(logContent.toByteArray()) }

      promise.resolve("Download/$fileName")
    } catch (e: Exception) {
      promise.reject("ERR", e)
    }
  }
}
