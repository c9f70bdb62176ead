/*
 * Loads a photo from a file or a content Uri on the IO dispatcher and returns an ARGB_8888 bitmap.
 * The longer side is at most maxSide, and the image is rotated by its EXIF rotation. Both loaders
 * hand decodePhoto a stream opener because it reads the source three times: for bounds, for pixels
 * and for EXIF.
 */
package com.quaritia.textrus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.InputStream

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- Fotozagruzka --------------------------------------------------------

const val OCR_SIDE = 2560

/** Fotka v OCR-razreshenii: ne bol'she maxSide po dlinnoy storone, povernuta po EXIF
 *  cherez Matrix, v ARGB_8888. */
suspend fun loadPhoto(file: File, maxSide: Int = OCR_SIDE): Bitmap =
    withContext(Dispatchers.IO) { decodePhoto({ file.inputStream() }, maxSide) }

suspend fun loadPhoto(ctx: Context, uri: Uri, maxSide: Int = OCR_SIDE): Bitmap =
    withContext(Dispatchers.IO) {
        decodePhoto({ ctx.contentResolver.openInputStream(uri)
            ?: error("файл не открылся") }, maxSide)
    }

private fun decodePhoto(open: () -> InputStream, maxSide: Int): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    // outWidth stays non-positive when the stream holds no decodable image.
    if (bounds.outWidth <= 0) error("это не фото или файл пустой")
    var sample = 1
    // Picks the largest power-of-two sample that still leaves the long side at least maxSide: 6000
    // px with 2560 gives sample 2 (6000/4 = 1500 < 2560), decoding about 3000 px.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    var bmp = open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        ?: error("фото не читается")
    // Unreadable EXIF falls back to no rotation instead of failing the load.
    val rotation = try {
        open().use { ExifInterface(it).rotationDegrees }
    } catch (_: Exception) {
        0
    }
    // Finishes the exact downscale, so 3000 px times 2560/3000 gives 2560.
    val scale = minOf(1f, maxSide.toFloat() / max(bmp.width, bmp.height))
    if (scale < 1f || rotation != 0) {
        val m = Matrix()
        if (scale < 1f) m.postScale(scale, scale)
        // Rotation is applied after scaling, so the long-side limit still holds in the rotated
        // bitmap.
        if (rotation != 0) m.postRotate(rotation.toFloat())
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
    // A bitmap decoded in any other config is copied, so callers always receive ARGB_8888.
    return if (bmp.config != Bitmap.Config.ARGB_8888) bmp.copy(Bitmap.Config.ARGB_8888, false) else bmp
}
