/*
 * Disables the capture orientation listener when the Compose effect is disposed, which stops
 * rotation updates.
 */
package com.quaritia.textrus

import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposable(
    private val listener: CaptureOrientationListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
