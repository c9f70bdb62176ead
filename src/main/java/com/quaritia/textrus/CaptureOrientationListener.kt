/*
 * Keeps an ImageCapture's target rotation in step with the device's physical orientation. The
 * listener only reports after it is enabled, and OrientationDisposable disables it.
 */
package com.quaritia.textrus

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

import androidx.camera.core.ImageCapture

class CaptureOrientationListener(
    ctx: Context,
    private val capture: ImageCapture,
) : OrientationEventListener(ctx) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Device degrees map to the opposite Surface rotation: 100 falls in 45..134 and gives
        // ROTATION_270, while 350 or 20 give ROTATION_0.
        capture.targetRotation = when (orientation) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
    }
}
