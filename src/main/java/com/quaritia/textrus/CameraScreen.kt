/*
 * Shows the camera screen used to photograph text. It asks for camera permission, binds a CameraX
 * preview and an ImageCapture use case to the host lifecycle, saves each shot as a JPEG in the
 * cache directory and passes the file to TextVm.onShot. Gallery picks go to onPicked instead.
 * Compose state links the parts: the binding listener sets camera, which releases a deferred
 * shutter tap, and shooting blocks re-entry and drives a watchdog. Lens buttons, pinch and camera
 * reopen all set zoom through setZoom, while a zoomState observer writes the actual ratio back for
 * the badge.
 */
package com.quaritia.textrus

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Maps lens numbers 1, 2 and 3 to zoom ratios 1x, 2x and 3x. Any other value falls back to 1x, so
 * an unexpected vm.lens opens unzoomed.
 */
private fun lensZoom(lens: Int): Float = when (lens) {
    1 -> 1f; 2 -> 2f; 3 -> 3f; else -> 1f
}

@Composable
fun CameraScreen(vm: TextVm, onExit: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Starts from the current permission state and is later updated by the launcher result and by
    // the resume check. denied becomes true only after the launcher reports a refusal, which
    // switches the fallback button to opening app settings.
    var granted by remember { mutableStateOf(hasPerm(ctx)) }
    var denied by remember { mutableStateOf(false) }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> granted = ok; denied = !ok }
    // Keyed on Unit, so the request runs once on first composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { if (!granted) perm.launch(android.Manifest.permission.CAMERA) }
    // System photo picker — photo reaches the app without storage permission.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::onPicked) }
    // Resume-check in case permission was granted via system settings.
    DisposableEffect(owner) {
        // On each resume the permission is rechecked only while granted is false, and this
        // observer only ever sets it to true.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME && !granted && hasPerm(ctx)) granted = true }
        owner.lifecycle.addObserver(obs); LifecycleObserverDisposable(owner, obs)
    }
    // A single ImageCapture is remembered, so the instance bound in the preview factory is the
    // same one used by shoot and by the orientation listener.
    val capture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var preview by remember { mutableStateOf<PreviewView?>(null) }
    // Holds the zoom ratio shown in the UI. It is written both by setZoom and by the camera's
    // zoomState observer.
    val zoom = remember { mutableFloatStateOf(1f) }
    var focusAt by remember { mutableStateOf<Offset?>(null) }
    // True from the takePicture call until its callback returns or the watchdog clears it.
    var shooting by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(false) }          // deferred shutter (camera wasn't ready)
    var about by remember { mutableStateOf(false) }
    // Collects the observer-removal lambdas added after each binding. It is a plain list rather
    // than Compose state, so appending to it does not trigger recomposition.
    val unsub = remember { mutableListOf<() -> Unit>() }
    // On leaving the screen, the LiveData observers are removed first, then all use cases are
    // unbound.
    DisposableEffect(Unit) { CameraUnbindDisposable(unsub, ctx) }
    // Sensor-driven target rotation.
    DisposableEffect(Unit) {
        // The listener receives the capture use case and is enabled only if the device can report
        // orientation.
        val l = CaptureOrientationListener(ctx, capture)
        if (l.canDetectOrientation()) l.enable()
        OrientationDisposable(l)
    }
    // Clears the focus marker 1.2 s after a tap. Because focusAt is the key, a new tap restarts
    // the timer, and resetting it to null restarts the effect, which then does nothing.
    LaunchedEffect(focusAt) { if (focusAt != null) { delay(1200); focusAt = null } }
    fun shoot() {
        // Blocks a second shot while one is in flight, while the view model is busy, or without
        // permission. A deferred tap is dropped then, so the shutter comes back.
        if (!granted || shooting || vm.busy) { pending = false; return }
        if (camera == null) { pending = true; return }      // defer until binding completes
        pending = false; shooting = true
        // The file name comes from the current time in milliseconds. Callbacks run on the main
        // executor, so the Compose state writes below happen on the main thread.
        val f = File(ctx.cacheDir, "shot_${System.currentTimeMillis()}.jpg")
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(f).build(), ContextCompat.getMainExecutor(ctx),
            object : ImageCapture.OnImageSavedCallback {
                // shooting is cleared before the file is handed to vm.onShot, so the shutter
                // re-enables as soon as the save completes.
                override fun onImageSaved(r: ImageCapture.OutputFileResults) { shooting = false; vm.onShot(f) }
                // The toast uses the exception message, or a fixed fallback text when the message
                // is null.
                override fun onError(e: ImageCaptureException) { shooting = false; vm.toast = "Не удалось снять: ${e.message ?: "ошибка камеры"}" }
            })
    }
    // Zoom clamped to the camera's supported range.
    fun setZoom(r: Float) {
        // Without a bound camera the request is dropped and the zoom state is left unchanged.
        val cam = camera ?: return
        // Clamps to the camera's reported range; for a range of 1..8, a pinch reaching 10 is set
        // to 8. If zoomState has no value yet, the ratio is passed through unclamped.
        val zr = cam.cameraInfo.zoomState.value?.let { r.coerceIn(it.minZoomRatio, it.maxZoomRatio) } ?: r
        zoom.floatValue = zr
        try { cam.cameraControl.setZoomRatio(zr) } catch (e: Exception) {}
    }
    // Captures the tap triggered before the camera finished opening (finite retry, then give up cleanly).
    LaunchedEffect(camera, pending) {
        // The effect restarts whenever camera or pending changes. A deferred tap fires as soon as
        // camera becomes non-null, and shoot then clears pending.
        if (!pending) return@LaunchedEffect
        // If binding finishes during the 6 s wait, the effect restarts on the new camera value,
        // which cancels the wait before the toast can show.
        if (camera != null) shoot()
        else { delay(6000); if (pending && camera == null) { pending = false; vm.toast = "Камера ещё не готова — нажмите ещё раз" } }
    }
    // Watchdog: a capture that never reports back doesn't freeze the UI.
    LaunchedEffect(shooting) { if (shooting) { delay(12000); if (shooting) { shooting = false; vm.toast = "Камера не ответила — нажмите ещё раз" } } }
    // The about dialog is opened from the info chip in the top bar.
    if (about) { AboutDialog(vm, onClose = { about = false }) }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Gallery launches are ignored while vm.busy is true, so a pick cannot start during
        // processing.
        TopBar(
            onExit = onExit,
            right = { BarChip(Ti.photo, "Галерея") { if (!vm.busy) gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } },
            rightExtra = { Box(Modifier.size(34.dp).clip(CircleShape).background(Color(0x29FFFFFF)).clickable { about = true }, contentAlignment = Alignment.Center) { Icon(Ti.info, null, Modifier.size(20.dp), Color.White) } }
        )
        // Camera fills the rest; actions are in the top bar.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The preview is composed only after permission is granted, so a grant from the
            // launcher or from settings creates the view and binds the camera at that point.
            if (granted) {
                // The factory runs once per view creation. FIT_CENTER letterboxes the preview so
                // the full sensor frame is visible.
                AndroidView(factory = { c ->
                    val pv = PreviewView(c).apply { scaleType = PreviewView.ScaleType.FIT_CENTER }   // sensor never cropped
                    preview = pv
                    val future = ProcessCameraProvider.getInstance(c)
                    future.addListener({
                        try {
                            val prov = future.get()
                            val prev = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
                            // Unbinding everything first means this binding starts from an empty
                            // set of use cases on the shared provider.
                            prov.unbindAll()
                            // Binds preview and capture to the back camera under owner's
                            // lifecycle. Setting camera here is what releases a pending shutter
                            // tap.
                            val cam = prov.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, prev, capture)
                            camera = cam
                            // Camera opened → reapply lens zoom.  Observe zoom → mirror into UI.
                            val stateObs = Observer<CameraState> { st -> if (st.type == CameraState.Type.OPEN) setZoom(lensZoom(vm.lens)) }
                            // Mirrors the ratio the camera actually applies, including clamped
                            // values, into the badge.
                            val zoomObs = Observer<ZoomState> { z -> zoom.floatValue = z.zoomRatio }
                            cam.cameraInfo.cameraState.observe(owner, stateObs)
                            cam.cameraInfo.zoomState.observe(owner, zoomObs)
                            // The observers live on owner's lifecycle, which outlives this
                            // composable, so they are queued for removal in CameraUnbindDisposable above.
                            unsub += { cam.cameraInfo.cameraState.removeObserver(stateObs); cam.cameraInfo.zoomState.removeObserver(zoomObs) }
                        } catch (e: Exception) { vm.toast = "Камера не открылась: ${e.message ?: e.javaClass.simpleName}" }
                    }, ContextCompat.getMainExecutor(c))
                    pv
                }, modifier = Modifier.fillMaxSize())
                // Tap to focus + pinch to zoom.
                Box(Modifier.fillMaxSize().pointerInput(Unit) {
                    // Converts the tap position into a metering point on the PreviewView, and the
                    // focus auto-cancels after 4 s. The marker is set only if the request did not
                    // throw, and taps do nothing until both camera and preview exist.
                    detectTapGestures { p -> camera?.let { c -> preview?.let { pv ->
                        try { c.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(pv.meteringPointFactory.createPoint(p.x, p.y)).setAutoCancelDuration(4, TimeUnit.SECONDS).build()); focusAt = p } catch (e: Exception) {} } } }
                }.pointerInput(Unit) {
                    // Pinch zoom: multiplies the current level.
                    detectTransformGestures { _, _, z, _ -> if (z != 1f) setZoom(zoom.floatValue * z) }
                })
                // Draws a square 68 dp wide (2 × 34 dp), centred on the tap point, with a 2 dp
                // stroke.
                focusAt?.let { f -> Canvas(Modifier.fillMaxSize()) { val s = 34.dp.toPx(); drawRect(Yellow, topLeft = Offset(f.x - s, f.y - s), size = Size(s * 2, s * 2), style = Stroke(2.dp.toPx())) } }
                Text("Наведите на текст · нажмите на экран — резкость", Modifier.align(Alignment.TopCenter).padding(top = 8.dp).background(Color(0x66000000), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 4.dp), color = Color(0xCCFFFFFF), fontSize = 12.sp)
                // The badge is hidden within 5% of 1x: a ratio of 1.03 shows nothing, while 2.0
                // shows ×2.0. Locale.US keeps the decimal point as a dot.
                if (zoom.floatValue > 1.05f || zoom.floatValue < 0.95f)
                    Text("×${"%.1f".format(Locale.US, zoom.floatValue)}", Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp).background(Color(0x88000000), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 3.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            } else {
                // Shown in place of the preview while permission is missing.
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Нужен доступ к камере", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("Без него снять текст нельзя. Фото никуда не отправляется и не сохраняется.", color = Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
                    // After "don't ask again" the system dialog won't show — send the user to app settings.
                    Button(onClick = { if (!denied) perm.launch(android.Manifest.permission.CAMERA) else try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { perm.launch(android.Manifest.permission.CAMERA) } }, colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text(if (denied) "Открыть настройки" else "Разрешить") }
                }
            }
        }
        // Lens choice and shutter.
        Column(Modifier.fillMaxWidth().background(Color.Black).navigationBarsPadding().padding(top = 12.dp, bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.background(Color(0x1FFFFFFF), RoundedCornerShape(26.dp)).padding(horizontal = 8.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping a lens stores the choice through chooseLens and applies its zoom at
                // once. The selected lens is drawn larger and in yellow.
                for (n in 1..3) {
                    val sel = vm.lens == n
                    Box(Modifier.size(if (sel) 44.dp else 38.dp).clip(CircleShape).background(if (sel) Yellow else Color(0x1FFFFFFF)).clickable { vm.chooseLens(n); setZoom(lensZoom(n)) }, contentAlignment = Alignment.Center) {
                        Text("$n", color = if (sel) Color(0xFF111111) else Color.White, fontSize = if (sel) 17.sp else 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Text("камера: 1 обычная · 2 ближе · 3 ещё ближе", color = Color(0xFFBBBBBB), fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))
            // The shutter counts as busy during a capture, a deferred tap or view-model work. In
            // that state it shows a spinner and cannot be pressed.
            val busy = shooting || vm.busy || pending
            // clickable comes before padding in the modifier chain, so the whole 72 dp circle
            // responds to taps, not only the inner disc.
            Box(Modifier.size(72.dp).clip(CircleShape).clickable(enabled = granted && !busy) { shoot() }.border(4.dp, Color.White, CircleShape).padding(7.dp).clip(CircleShape).background(if (!busy && granted) Color.White else Color(0xFF777777)), contentAlignment = Alignment.Center) {
                if (busy) CircularProgressIndicator(Modifier.size(26.dp), color = Color.White, strokeWidth = 3.dp)
            }
        }
    }
}

/**
 * Checks the CAMERA permission at the moment of the call.
 */
private fun hasPerm(ctx: Context) = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
