/*
 * Drives the app's photo list end to end under Robolectric, without JavaScript. It prints each
 * host package's module and view names, then starts a plain ComponentActivity and builds
 * RNPhotosVirtualList through its view manager. The list gets the props from a JSON file plus the
 * URL and auth header of a local PhotoServer serving examples/images. Main-looper time is then
 * advanced in steps while the window is drawn into a bitmap, which is saved as
 * target/start-example.png. Last, it prints the events the view sent toward JavaScript, which
 * RecordingReactContext collects.
 */
package com.dorsator.example

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.dorsator.MainApplication
import com.dorsator.stubs.PhotoServer
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: plays React Native's part for the app, on a phone-sized window under Robolectric.
 * Run with `mvn -B -ntp test -Dtest=StartExample`; `-Dexample.props=FILE` names another props file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val context = RecordingReactContext(app)
        val packages = hostPackages(app.reactNativeHost)
        for (reactPackage in packages) {
            // React Native's own package gives its names without building every module and view.
            val modules = (reactPackage as? BaseReactPackage)?.reactModuleInfoProvider?.getReactModuleInfos()?.keys
                ?: reactPackage.createNativeModules(context).map { it.name }
            val views = (reactPackage as? ViewManagerOnDemandReactPackage)?.getViewManagerNames(context)
                ?: reactPackage.createViewManagers(context).map { it.name }
            println("${reactPackage.javaClass.simpleName} modules: $modules")
            println("${reactPackage.javaClass.simpleName} views: $views")
        }

        // Registering ComponentActivity with the shadow package manager lets buildActivity resolve
        // it even if the linked manifest does not declare it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Gives the context its current activity before any view or module that needs one is
        // created.
        context.onHostResume(activity)

        // The default path is relative to the working directory, which is the project directory
        // under Maven.
        val propsFile = File(System.getProperty("example.props") ?: "examples/photo-list.json")
        PhotoServer(File("examples/images"), "Bearer example-token").use { server ->
            val props = JSONObject(propsFile.readText())
            // Keys ending in "Json" are passed as JSON text; other values are passed as JSONObject
            // parsed them. The map added with + comes second, so serverUrl and authHeaderJson
            // override the same keys from the file.
            val propMap = props.keys().asSequence().associateWith { key ->
                val value = props.get(key)
                if (key.endsWith("Json")) value.toString() else value
            } + mapOf(
                "serverUrl" to server.url,
                "authHeaderJson" to JSONObject(mapOf("Authorization" to "Bearer example-token")).toString(),
            )
            // last() is PhotosPackage, given the order in MainApplication.getPackages. first
            // throws if no manager has that name.
            val manager = packages.last().createViewManagers(context).first { it.name == "RNPhotosVirtualList" }
            @Suppress("UNCHECKED_CAST")
            val propArray = propMap.flatMap { listOf(it.key, it.value) }.toTypedArray()
            val view = (manager as ViewManager<View, *>).createView(
                1, ThemedReactContext(context, activity), ReactStylesDiffMap(JavaOnlyMap.of(*propArray)), null, JSResponderHandler()
            )
            activity.setContentView(view)
            // Runs the pending layout so that decorView has its size before the bitmap is made; at
            // zero width createBitmap would throw.
            shadowOf(Looper.getMainLooper()).idle()
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)

            // Let the list compose and the thumbnails arrive from the photo server; the window is
            // drawn at each step, as a display would, so that their fade-in runs to its end.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                window.draw(Canvas(bitmap))
            }
            println("Photo server answered ${server.requests.size} thumbnail requests")
            val png = File("target/start-example.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window drawn to $png")
        }
        // Printed after the server is closed; the list holds everything recorded over the whole
        // run.
        context.events.forEach { println("Event to JavaScript: view ${it.viewId} ${it.name} ${it.data}") }
    }
}

/** The packages a React Native host hands to React Native (getPackages is protected). */
fun hostPackages(host: ReactNativeHost): List<ReactPackage> {
    // getDeclaredMethod is looked up on ReactNativeHost, where getPackages is declared. invoke
    // still dispatches to the override in MainApplication's anonymous host.
    val method = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    method.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return method.invoke(host) as List<ReactPackage>
}
