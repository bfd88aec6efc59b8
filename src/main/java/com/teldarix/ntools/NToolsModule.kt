/*
 * decodeBitmapThumbnail reads the image bounds first and picks a power-of-two sample size with
 * calculateInSampleSize. It then decodes the subsampled bitmap, and scaleBitmap shrinks it with
 * calculateScale to fit the requested box without upscaling. A separate helper reports the battery
 * optimization status.
 */
package com.teldarix.ntools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PowerManager

fun Context.queryBatteryOptimizeStatus(packageName: String): Boolean {
    // Returns false when the power service is unavailable.
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?
    return powerManager?.isIgnoringBatteryOptimizations(packageName) ?: false
}

private fun calculateScale(
    orgW: Int,
    orgH: Int,
    targetW: Int,
    targetH: Int
): Float {
    val scale = minOf(targetW.toFloat() / orgW, targetH.toFloat() / orgH)
    return if (scale > 1f) 1f else scale
}

internal fun scaleBitmap(source: Bitmap, reqWidth: Int, reqHeight: Int): Bitmap {
    val scale = calculateScale(source.width, source.height, reqWidth, reqHeight)
    val newWidth = (source.width * scale).toInt()
    val newHeight = (source.height * scale).toInt()
    return Bitmap.createScaledBitmap(source, newWidth, newHeight, true)
}

internal fun decodeBitmapThumbnail(
    filePath: String,
    reqWidth: Int,
    reqHeight: Int
): Bitmap? {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeFile(filePath, options)
    // Bounds of zero or less mean the header could not be decoded.
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
    options.inJustDecodeBounds = false

    val decodedBitmap = BitmapFactory.decodeFile(filePath, options) ?: return null
    val scaledBitmap = scaleBitmap(decodedBitmap, reqWidth, reqHeight)
    // createScaledBitmap can return the source itself when the size is unchanged, and recycling it
    // then would return a dead bitmap.
    if (scaledBitmap != decodedBitmap) decodedBitmap.recycle()
    return scaledBitmap
}

private fun calculateInSampleSize(
    orgW: Int,
    orgH: Int,
    reqWidth: Int,
    reqHeight: Int
): Int {
    var inSampleSize = 1
    val halfW = orgW / 2
    val halfH = orgH / 2
    // For 4000x3000 into 400x400, the sample size goes 1, 2, 4 and stops because 1500/4 = 375 <
    // 400, so decoding yields about 1000x750.
    while (halfW / inSampleSize >= reqWidth && halfH / inSampleSize >= reqHeight) {
        inSampleSize *= 2
    }
    return inSampleSize
}
