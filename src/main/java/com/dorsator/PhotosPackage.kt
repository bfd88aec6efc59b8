/*
 * Hands React Native the app's two native modules and three view managers. Modules are built from
 * the given context, while view managers take none. Each call builds new instances. The order is
 * relied on elsewhere: DragDismissViewTest takes the manager at index 1, and PhotosPackageTest
 * checks the names in this order.
 */
package com.dorsator

import com.dorsator.ntools.NToolsModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.teldarix.CrashLogger.CrashLoggerModule
import com.teldarix.dragdismiss.DragDismissViewManager
import com.teldarix.nativemodules.PhotosVirtualListViewManager
import com.teldarix.ultrahdr.UltraHDRImageManager

/**
 * The app's native modules and views, as React Native finds them by name.
 */
class PhotosPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NToolsModule(reactContext), CrashLoggerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(PhotosVirtualListViewManager(), DragDismissViewManager(), UltraHDRImageManager())
}
