/*
 * Image view that decodes a URI on the calling thread and asks for extended sRGB on Android 13+.
 * On Android 14+, it also switches the host window to HDR color mode when the bitmap has a gain
 * map. Any failure is swallowed, and the previous image stays.
 */
package com.teldarix.ultrahdr

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class UltraHDRImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Enable HDR rendering
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    fun setImageUri(uriStr: String) {
        try {
            val uri = Uri.parse(uriStr)
            // ImageDecoder needs API 28, so nothing is loaded below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                // The header listener runs before decoding, so the memory policy and target color
                // space apply to this decode.
                val bitmap = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_DEFAULT
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Request the extended sRGB color space (HDR)
                        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB))
                    }
                }
                setImageBitmap(bitmap)
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && bitmap.hasGainmap()) {
                    // switch window to COLOR_MODE_HDR for full dynamic range
                    val activity = (context as? Activity)
                        ?: (context as? ContextWrapper)?.baseContext as? Activity
                    
                    // Only the context itself or its direct base context is checked for an
                    // Activity; if neither is one, the color mode stays unchanged.
                    activity?.window?.setColorMode(ActivityInfo.COLOR_MODE_HDR)
                }
            }
        } catch (e: Exception) {
            // Ignore loading errors
        }
    }
}
