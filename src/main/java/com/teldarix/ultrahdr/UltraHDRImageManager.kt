/*
 * Registers UltraHDRImageView with React Native as "UltraHDRImageView" and passes the src prop to
 * the view's loader.
 */
package com.teldarix.ultrahdr

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class UltraHDRImageManager : SimpleViewManager<UltraHDRImageView>() {
    override fun getName(): String = "UltraHDRImageView"

    override fun createViewInstance(reactContext: ThemedReactContext): UltraHDRImageView {
        return UltraHDRImageView(reactContext)
    }

    @ReactProp(name = "src")
    fun setSrc(view: UltraHDRImageView, src: String?) {
        // A null src is ignored, so the current image stays shown.
        if (src != null) {
            view.setImageUri(src)
        }
    }
}
