/*
 * Checks, under Robolectric, that MainApplication's host offers MainReactPackage followed by
 * PhotosPackage. It also checks the React-side names of the app's modules and views, in order,
 * since JavaScript finds them by these names. hostPackages is the same reflective helper the start
 * example uses.
 */
package com.dorsator

import androidx.test.core.app.ApplicationProvider
import com.dorsator.example.hostPackages
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.shell.MainReactPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotosPackageTest {
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    @Test
    fun hostRegistersTheAppsModulesAndViewsByTheirReactNames() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val packages = hostPackages(app.reactNativeHost)
        assertEquals(listOf(MainReactPackage::class.java, PhotosPackage::class.java), packages.map { it.javaClass })

        val context = RecordingReactContext(app)
        // Index 1 is PhotosPackage, as the first assertion has just checked.
        val appPackage = packages[1]
        assertEquals(listOf("NTools", "CrashLoggerModule"), appPackage.createNativeModules(context).map { it.name })
        assertEquals(
            listOf("RNPhotosVirtualList", "DragDismissView", "UltraHDRImageView"),
            appPackage.createViewManagers(context).map { it.name },
        )
    }
}
