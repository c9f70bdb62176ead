/*
 * Keeps the state of a three-screen flow: camera, crop and result. A camera file or gallery URI is
 * decoded into a photo, which moves the flow to the crop screen. Recognition runs RuOcr off the
 * main thread, joins its lines and copies them to the clipboard before the result screen shows.
 * The busy flag is raised for each load or recognition, and errors surface as toast text.
 */
package com.quaritia.textrus

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextVm(app: Application) : AndroidViewModel(app) {
    var screen by mutableIntStateOf(SCR_CAMERA)
    var photo by mutableStateOf<Bitmap?>(null)
    var text by mutableStateOf("")
    var copied by mutableStateOf<String?>(null)
    var withSpaces by mutableStateOf<String?>(null)   // исходный текст до удаления пробелов
    var busy by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)

    // сохраняемая настройка: уровень 1..3
    private val prefs = app.getSharedPreferences("textrus", Context.MODE_PRIVATE)
    /**
     * A stored value outside the range is clamped, so a saved 5 reads back as 3.
     */
    var lens by mutableIntStateOf(prefs.getInt("lens", 1).coerceIn(1, 3)); private set
    fun chooseLens(n: Int) { lens = n.coerceIn(1, 3); prefs.edit().putInt("lens", lens).apply() }

    init {
        // Runs once when the model is created, on a background dispatcher.
        viewModelScope.launch(Dispatchers.Default) { RuOcr.warmUp(app) }
    }

    fun onShot(file: File) {
        busy = true
        viewModelScope.launch {
            try {
                photo = loadPhoto(file); screen = SCR_CROP
            } catch (e: Exception) {
                toast = "Не удалось открыть снимок: " + (e.message ?: e.javaClass.simpleName)
            } finally {
                busy = false
                // The shot file is removed in finally, whether decoding succeeded or not.
                file.delete()
            }
        }
    }

    // фото из галереи, а не с камеры
    fun onPicked(uri: Uri) {
        if (busy) return
        busy = true
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            try { photo = loadPhoto(ctx, uri); screen = SCR_CROP }
            catch (e: Exception) { toast = "Не удалось открыть фото: " + (e.message ?: e.javaClass.simpleName) }
            finally { busy = false }
        }
    }

    fun recognize(bmp: Bitmap) {
        if (busy) return
        busy = true
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            try {
                // Cleared first so that an earlier run's reason cannot show for this result.
                RuOcr.lastError = null
                // любой сбой — в плашку ошибки с причиной, а не «текст не найден»
                val t = withContext(Dispatchers.Default) {
                    // Any failure turns into an empty string plus a reason of at most 120
                    // characters, so the blank check below picks the message.
                    try { RuOcr.readLines(ctx, bmp).joinToString("\n") } catch (e: Throwable) { RuOcr.lastError = (e.message ?: e.javaClass.simpleName).take(120); "" }
                }
                if (t.isBlank()) {
                    val err = RuOcr.lastError
                    toast = if (err != null) "РУС не сработал: $err"
                            else "Текст не найден — выделите участок или увеличьте фото двумя пальцами"
                } else {
                    // Clearing the saved copy makes the next toggle strip spaces from this new
                    // text.
                    text = t; withSpaces = null; copy(t); screen = SCR_RESULT
                }
            } finally { busy = false }
        }
    }

    fun copy(t: String) {
        val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Текст", t))
        copied = t
    }

    fun toggleSpaces() {
        val old = withSpaces
        // Undo path: the saved text comes back and the trimmed copy goes to the clipboard.
        if (old != null) { text = old; withSpaces = null; copy(old.trim()) }
        else {
            val n = text.replace(SPACES, "")
            // Text without spaces enters no undo state.
            if (n == text) { toast = "Пробелов нет"; return }
            withSpaces = text; text = n; copy(n.trim())
        }
    }

    fun retake() { photo = null; text = ""; copied = null; withSpaces = null; screen = SCR_CAMERA }

    private companion object {
        /**
         * Matches space, tab and three no-break or narrow space characters, but not newlines, so
         * line breaks survive.
         */
        val SPACES = Regex("[ \\t\u00A0\u2007\u202F]")
    }
}
