package com.quaritia.textrus

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A white bitmap with dark lines of text, drawn at (x, y) each. */
fun textBitmap(w: Int, h: Int, vararg lines: Triple<String, Float, Float>): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b ->
        val c = Canvas(b); c.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        for ((t, x, y) in lines) c.drawText(t, x, y, paint)
    }

/** Runs the main looper until the view model's background work is done. */
fun TextVm.settle() {
    val end = System.currentTimeMillis() + 60_000
    while (busy && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class OcrTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun twoLinesGoToClipboardAndResult() {
        val vm = TextVm(app)
        vm.recognize(textBitmap(640, 240, Triple("HELLO 2026", 40f, 80f), Triple("OCR WORKS", 40f, 180f)))
        vm.settle()
        assertEquals("HELLO 2026\nOCR WORKS", vm.text)
        assertEquals(SCR_RESULT, vm.screen)
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(vm.text, clip.primaryClip!!.getItemAt(0).text)
    }

    @Test fun blankBitmapFindsNoText() {
        val vm = TextVm(app)
        vm.recognize(textBitmap(320, 120))
        vm.settle()
        assertTrue(vm.toast!!.startsWith("Текст не найден — "))
    }
}
