/*
 * Runs and empties every registered unsubscribe callback when the Compose effect is disposed, then
 * unbinds all CameraX use cases and ignores any provider failure.
 */
package com.quaritia.textrus

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

class CameraUnbindDisposable(
    private val unsubscribe: MutableList<() -> Unit>,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribe.forEach { it() }
        // Clearing means a repeated dispose runs no callback twice.
        unsubscribe.clear()
        try {
            ProcessCameraProvider.getInstance(ctx).get().unbindAll()
        } catch (_: Exception) {
        }
    }
}
