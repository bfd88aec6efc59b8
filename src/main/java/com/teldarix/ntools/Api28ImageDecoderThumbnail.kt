/*
 * Decodes an image file with ImageDecoder into a bitmap that fits the requested width and height,
 * keeps its aspect ratio and is never enlarged; the header callback sets the target size before
 * pixels are decoded.
 */
package com.teldarix.ntools

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.File

@RequiresApi(Build.VERSION_CODES.P)
object Api28ImageDecoderThumbnail {
    fun decode(
        mediaFile: File,
        width: Int,
        height: Int,
    ): Bitmap {
        val source = ImageDecoder.createSource(mediaFile)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val orgW = info.size.width
            val orgH = info.size.height
            val scale: Float = calculateScale(orgW, orgH, width, height)
            val targetW = (orgW * scale).toInt()
            val targetH = (orgH * scale).toInt()
            decoder.setTargetSize(targetW, targetH)
            // Hardware bitmaps cannot be mutable, so mutability is switched off together with this
            // allocator.
            decoder.allocator = ImageDecoder.ALLOCATOR_HARDWARE
            decoder.isMutableRequired = false
        }
    }

    private fun calculateScale(
        orgW: Int,
        orgH: Int,
        targetW: Int,
        targetH: Int
    ): Float {
        // For 4000x3000 into 400x400, min(0.1, 0.133) gives 0.1, so 400x300; a scale above 1 is
        // clamped.
        val scale = minOf(targetW.toFloat() / orgW, targetH.toFloat() / orgH)
        return if (scale > 1f) 1f else scale
    }
}
