package com.dorsator

import androidx.test.core.app.ApplicationProvider
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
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
        val appPackage = packages[1]
        assertEquals(listOf("NTools", "CrashLoggerModule"), appPackage.createNativeModules(context).map { it.name })
        assertEquals(
            listOf("RNPhotosVirtualList", "DragDismissView", "UltraHDRImageView"),
            appPackage.createViewManagers(context).map { it.name },
        )
    }
}

/** The packages a React Native host hands to React Native (getPackages is protected). */
fun hostPackages(host: ReactNativeHost): List<ReactPackage> {
    val method = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    method.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return method.invoke(host) as List<ReactPackage>
}
