/*
 * Hosts the app's single activity and shows one of three screens based on the view model's screen
 * code. It falls back to the camera screen when the crop screen is requested without a photo. A
 * pending toast message in the view model is shown as a long Android toast and then cleared. It
 * also defines the dark top bar and pill-shaped chip shared by the screens, plus top-level colours
 * and screen codes.
 */
package com.quaritia.textrus

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Screen codes compared against vm.screen in App; any value other than crop or result shows the
 * camera screen.
 */
const val SCR_CAMERA = 0
const val SCR_CROP   = 1
const val SCR_RESULT = 2

val Blue     = Color(0xFF1976D2)
val Green    = Color(0xFF1F8F4E)
val Dark     = Color(0xFF0E1216)
val DarkBtn  = Color(0xFF263038)
val Muted    = Color(0xFF90A4AE)
val Yellow   = Color(0xFFFFD84A)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // finish is passed as onExit, so tapping an exit chip closes the activity.
        setContent { App(onExit = ::finish) }
    }
}

@Composable
fun App(onExit: () -> Unit, vm: TextVm = viewModel()) {
    val ctx = LocalContext.current

    val msg = vm.toast
    // Keyed on the message, so the effect reruns only when it changes. Setting it back to null
    // afterwards means the same text can be shown again if it is posted later.
    LaunchedEffect(msg) {
        if (msg != null) {
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            vm.toast = null
        }
    }

    // Read once into a local, so the null check and the CropScreen argument use the same value.
    val photo = vm.photo
    when {
        vm.screen == SCR_RESULT -> ResultScreen(vm, onExit)
        vm.screen == SCR_CROP && photo != null -> CropScreen(vm, photo, onExit)
        else -> CameraScreen(vm, onExit)
    }
}

/**
 * True only on Android versions below 13 (TIRAMISU, API 33).
 */
fun needOwnCopyToast() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

// ── общий каркас: выход и заголовок слева, действия справа ─────────────────
@Composable
fun TopBar(
    title: String? = null,
    onExit: (() -> Unit)? = null,
    left: (@Composable () -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    center: (@Composable () -> Unit)? = null,
    rightExtra: (@Composable () -> Unit)? = null,
) {
    // The outer Box lets the center slot overlay the Row. statusBarsPadding keeps the bar below
    // the status bar, since edge-to-edge is enabled.
    Box(
        Modifier.fillMaxWidth().background(Dark).statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
    Row(Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        onExit?.let {
            Row(Modifier.clip(RoundedCornerShape(18.dp)).background(Color(0x29FFFFFF))
                .clickable(onClick = it).padding(start = 10.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Ti.close, null, Modifier.size(18.dp), tint = Color.White)
                Text("Выход", Modifier.padding(start = 6.dp), color = Color.White, fontSize = 14.sp)
            }
        }
        left?.invoke()
        // The title is indented 12dp after the exit chip, or 4dp when there is no chip.
        title?.let { Text(it, Modifier.padding(start = if (onExit != null) 12.dp else 4.dp),
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
        // The weighted spacer pushes the right-hand slots to the end of the row.
        Box(Modifier.weight(1f))
        // right?.invoke() yields null only when no right slot is given, so the default "РУС" badge
        // appears just in that case.
        right?.invoke() ?: Box(Modifier.height(30.dp).background(Blue, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
            Text("РУС", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        rightExtra?.let { Box(Modifier.padding(start = 8.dp)) { it() } }
    }
    // Drawn in the Box rather than the Row, so it is centred on the full width whatever the side
    // content is, and it may overlap that content.
    center?.let { // строго по центру по ширине экрана, поверх Row
        Box(Modifier.align(Alignment.Center)) { it() }
    }
    }
}

/**
 * Same pill styling as the exit chip in TopBar, but with a caller-supplied icon, label and click
 * action.
 */
@Composable
fun BarChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(18.dp)).background(Color(0x29FFFFFF))
        .clickable(onClick = onClick).padding(start = 10.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
        Text(label, Modifier.padding(start = 6.dp), color = Color.White, fontSize = 14.sp)
    }
}
