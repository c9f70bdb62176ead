/*
 * Shows a bitmap in a zoomable, pannable layer, lets the user mark a rectangle or a lasso over it,
 * and on the recognize button turns that mark into a bitmap crop passed to vm.recognize.
 * CropScreen creates the selection and view state holders. It passes them to the gesture handler
 * and to insideSel, moveSel and clearSel, which read and write them directly. Marks are stored in
 * box pixels, and toPx maps them to source pixels with the same scale and offset that
 * graphicsLayer applies, so the two must stay in step. With no usable mark, recognizeVisible crops
 * to what is on screen.
 */
package com.quaritia.textrus

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun CropScreen(vm: TextVm, src: Bitmap, onExit: () -> Unit) {
    // Both start at 1 so the aspect division in toPx cannot divide by zero before the first layout
    // pass writes the real size.
    var boxW by remember { mutableIntStateOf(1) }; var boxH by remember { mutableIntStateOf(1) }
    // Keyed on src, so a new bitmap resets zoom, pan and any selection. cropGesture gets the holders.
    val scaleState = remember(src) { mutableStateOf(1f) }; val offsetState = remember(src) { mutableStateOf(Offset.Zero) }
    // This holder is not keyed on src, so the chosen mode survives a new bitmap. The code treats 1
    // as lasso and any other value as rectangle.
    val toolState = remember { mutableIntStateOf(0) }
    // Opposite corners of the rectangle in box pixels, in drag order. Both stay null until a drag
    // sets them.
    val startState = remember(src) { mutableStateOf<Offset?>(null) }; val endState = remember(src) { mutableStateOf<Offset?>(null) }
    val lassoState = remember(src) { mutableStateOf(listOf<Offset>()) }
    // The delegates read the same holders the gesture code writes, so its changes trigger
    // recomposition here.
    val scale by scaleState; val offset by offsetState; var tool by toolState
    val start by startState; val end by endState; val lasso by lassoState

    val busy = vm.busy
    BackHandler { vm.retake() }

    // A cancelled pick returns a null uri and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) vm.onPicked(uri) }

    Column(Modifier.fillMaxSize().background(Dark)) {
        TopBar(
            onExit = onExit,
            right = {
                BarChip(Ti.photo, "Галерея") { if (!vm.busy) picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            },
        )
        Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 10.dp)) {
            Text(if (tool == 1) "Обведите текст лассо\u0301м" else "Выделите текст прямоугольником", color = Color.White, fontSize = 16.sp)
            Text("один палец — выделить, внутри выделения — подвинуть его, два пальца — приблизить. Без выделения — весь видимый текст", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // clipToBounds stops the zoomed image from painting over the bars. The measured pixel size
        // feeds toPx, and keying pointerInput on src restarts the gesture loop for each new
        // bitmap.
        Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()
            .onGloballyPositioned { boxW = it.size.width; boxH = it.size.height }
            .pointerInput(src) { awaitEachGesture { cropGesture(toolState, lassoState, startState, endState, scaleState, offsetState) } },
        ) {
            // graphicsLayer scales about the layer centre and then translates, while Fit
            // letterboxes the image; toPx undoes both in reverse order.
            Image(src.asImageBitmap(), null, modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y), contentScale = ContentScale.Fit)
            // The canvas has no transform, so marks are drawn in the same box coordinates they are
            // stored in.
            Canvas(Modifier.matchParentSize()) {
                val blue = Color(0xFF42A5F5)
                if (tool == 0) {
                    val s = start; val e = end
                    if (s != null && e != null) {
                        // Normalizes any drag direction, e.g. start (200,300) and end (50,100)
                        // give left 50, top 100, w 150, h 200. max(…,1f) keeps a zero-size tap
                        // visible.
                        val l = min(s.x, e.x); val tp = min(s.y, e.y); val w = abs(e.x - s.x); val h = abs(e.y - s.y)
                        drawRect(blue.copy(alpha = 0.12f), Offset(l, tp), Size(max(w, 1f), max(h, 1f)))
                        drawRect(blue, Offset(l, tp), Size(max(w, 1f), max(h, 1f)), style = Stroke(width = 3.dp.toPx()))
                    }
                } else if (lasso.size >= 2) {
                    val p = Path().apply { moveTo(lasso[0].x, lasso[0].y); lasso.drop(1).forEach { lineTo(it.x, it.y) } }
                    drawPath(p, blue, style = Stroke(width = 3.dp.toPx()))
                }
            }
            if (busy) {
                Box(Modifier.matchParentSize().background(Color(0x55000000)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White); Text("Распознаю…", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Switching mode clears both kinds of mark, so a leftover rectangle cannot be
            // recognized in lasso mode or the reverse.
            ModeBtn("Прямоугольник", Ti.marquee, 0, tool, { tool = it; clearSel(startState, endState, lassoState) })
            ModeBtn("Лассо", Ti.lasso, 1, tool, { tool = it; clearSel(startState, endState, lassoState) })
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(52.dp).background(DarkBtn, RoundedCornerShape(14.dp)).clickable(enabled = !busy) { vm.retake() }, contentAlignment = Alignment.Center) {
                Text("Переснять", color = Color(0xFFAEB9C4), fontSize = 15.sp)
            }
            Box(Modifier.weight(1.3f).height(52.dp).background(if (!busy) Color(0xFF00C853) else Color(0xFF2E4636), RoundedCornerShape(14.dp))
                .clickable(enabled = !busy) { recognizeSelection(src, tool, lasso, scale, vm, boxW, boxH, offset, start, end) }, contentAlignment = Alignment.Center) {
                Text(if (busy) "…" else "Распознать", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

fun clearSel(start: MutableState<Offset?>, end: MutableState<Offset?>, lasso: MutableState<List<Offset>>) {
    start.value = null; end.value = null; lasso.value = emptyList()
}

// Lasso: even-odd ray casting over the polygon; rectangle: bounds widened by a grab margin.
fun insideSel(tool: MutableIntState, lasso: MutableState<List<Offset>>, start: MutableState<Offset?>, end: MutableState<Offset?>, p: Offset): Boolean {
    if (tool.intValue == 1) {
        val pts = lasso.value
        // Fewer than three points enclose no area, so nothing counts as inside.
        if (pts.size < 3) return false
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val a = pts[i]; val b = pts[j]
            // Flips for each edge that straddles the horizontal line through p and crosses it to
            // the right of p. The straddle test guarantees b.y != a.y, so the division is defined.
            // For the square (0,0),(10,0),(10,10),(0,10) and p (5,5), only the edge at x=10 flips,
            // giving inside.
            if (((a.y > p.y) != (b.y > p.y)) && (p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)) inside = !inside
            j = i
        }
        return inside
    }
    val s = start.value ?: return false; val e = end.value ?: return false
    // The margin is in pixels, not dp. Corners (100,100) and (200,120) accept y from 76 to 144.
    val pad = 24f
    return p.x in (min(s.x, e.x) - pad)..(max(s.x, e.x) + pad) && p.y in (min(s.y, e.y) - pad)..(max(s.y, e.y) + pad)
}

fun moveSel(tool: MutableIntState, lasso: MutableState<List<Offset>>, start: MutableState<Offset?>, end: MutableState<Offset?>, d: Offset) {
    // The lasso shifts every point by d. For the rectangle both corners shift, and a null corner
    // stays null.
    if (tool.intValue == 1) lasso.value = lasso.value.map { it + d }
    else {
        start.value = start.value?.plus(d)
        end.value = end.value?.plus(d)
    }
}

@Composable
private fun RowScope.ModeBtn(label: String, icon: ImageVector, mode: Int, tool: Int, set: (Int) -> Unit) {
    // Highlighted when the current tool equals this button's mode; a click passes that mode to
    // set.
    val sel = tool == mode
    val bg = if (sel) Color(0xFF2962FF) else DarkBtn
    val fg = if (sel) Color.White else Color(0xFFAEB9C4)
    Box(Modifier.weight(1f).height(46.dp).background(bg, RoundedCornerShape(12.dp)).clickable { set(mode) }, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, tint = fg, modifier = Modifier.size(18.dp))
            Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, lineHeight = 14.sp)
        }
    }
}

// Maps a point in the box to source bitmap pixels, undoing zoom/pan and the Fit letterboxing.
private fun toPx(src: Bitmap, boxW: Int, boxH: Int, scale: Float, offset: Offset, p: Offset): Offset {
    val ar = src.width.toFloat() / src.height
    val bw = boxW.toFloat(); val bh = boxH.toFloat()
    // Fit size: a box of 1000x2000 (ratio 0.5) and a bitmap of 4000x3000 (ar 1.333) take the else
    // branch. That gives 1000x750, with imgTop 625.
    val (dispW, dispH) = if (bw / bh > ar) (bh * ar) to bh else bw to (bw / ar)
    val imgLeft = (bw - dispW) / 2f; val imgTop = (bh - dispH) / 2f
    val cx = bw / 2f; val cy = bh / 2f
    // Removes the centre and the pan, divides by scale, then restores the centre. At scale 2, zero
    // offset and p (0,0), this gives dx 250, dy 500.
    val dx = (p.x - cx - offset.x) / scale + cx
    val dy = (p.y - cy - offset.y) / scale + cy
    // One factor serves both axes because Fit keeps the aspect ratio. Here it is 4000/1000 = 4, so
    // x = 1000 and y = (500-625)*4 = -500, clamped to 0.
    val perDisp = src.width / dispW
    return Offset(((dx - imgLeft) * perDisp).coerceIn(0f, src.width.toFloat()), ((dy - imgTop) * perDisp).coerceIn(0f, src.height.toFloat()))
}

private fun recognizeVisible(src: Bitmap, scale: Float, vm: TextVm, boxW: Int, boxH: Int, offset: Offset) {
    // At scale 1.01 or less, the whole bitmap is sent uncropped, whatever the offset.
    if (scale <= 1.01f) { vm.recognize(src); return }
    // The box corners (0,0) and (boxW,boxH), mapped to source pixels, bound the visible part of
    // the bitmap.
    val a = toPx(src, boxW, boxH, scale, offset, Offset.Zero)
    val b = toPx(src, boxW, boxH, scale, offset, Offset(boxW.toFloat(), boxH.toFloat()))
    // Keeps left and top inside the bitmap, and width and height between 1 and the remaining span,
    // so createBitmap gets a valid rectangle.
    val l = min(a.x, b.x).toInt().coerceIn(0, src.width - 1); val t = min(a.y, b.y).toInt().coerceIn(0, src.height - 1)
    val w = abs(a.x - b.x).toInt().coerceIn(1, src.width - l); val h = abs(a.y - b.y).toInt().coerceIn(1, src.height - t)
    // A region under 8 pixels on either side falls back to the full bitmap.
    if (w < 8 || h < 8) { vm.recognize(src); return }
    vm.recognize(Bitmap.createBitmap(src, l, t, w, h))
}

private fun recognizeSelection(src: Bitmap, tool: Int, lasso: List<Offset>, scale: Float, vm: TextVm, boxW: Int, boxH: Int, offset: Offset, start: Offset?, end: Offset?) {
    if (tool == 1) {
        // A lasso with fewer than three points is treated as no selection.
        if (lasso.size < 3) { recognizeVisible(src, scale, vm, boxW, boxH, offset); return }
        val pts = lasso.map { toPx(src, boxW, boxH, scale, offset, it) }
        // Bounding box of the lasso in source pixels, clamped like the rectangle case.
        val l = pts.minOf { it.x }.toInt().coerceIn(0, src.width - 1); val t = pts.minOf { it.y }.toInt().coerceIn(0, src.height - 1)
        val w = (pts.maxOf { it.x }.toInt() - l).coerceIn(1, src.width - l); val h = (pts.maxOf { it.y }.toInt() - t).coerceIn(1, src.height - t)
        if (w < 8 || h < 8) { vm.recognize(src); return }
        val cropped = Bitmap.createBitmap(src, l, t, w, h)
        // The output starts white, so every pixel outside the lasso stays white once the crop is
        // clipped.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(out); c.drawColor(android.graphics.Color.WHITE)
        // Points are shifted by (l,t) into crop coordinates. close() joins the last point back to
        // the first.
        val path = android.graphics.Path().apply { moveTo(pts[0].x - l, pts[0].y - t); pts.drop(1).forEach { lineTo(it.x - l, it.y - t) }; close() }
        // The clip must be set before drawBitmap, because it only limits draws made after it.
        c.clipPath(path); c.drawBitmap(cropped, 0f, 0f, null)
        vm.recognize(out)
    } else {
        val s = start; val e = end
        // Without both corners, falls back to the visible area.
        if (s == null || e == null) { recognizeVisible(src, scale, vm, boxW, boxH, offset); return }
        val a = toPx(src, boxW, boxH, scale, offset, s); val b = toPx(src, boxW, boxH, scale, offset, e)
        val l = min(a.x, b.x).toInt().coerceIn(0, src.width - 1); val t = min(a.y, b.y).toInt().coerceIn(0, src.height - 1)
        val w = abs(a.x - b.x).toInt().coerceIn(1, src.width - l); val h = abs(a.y - b.y).toInt().coerceIn(1, src.height - t)
        if (w < 8 || h < 8) { vm.recognize(src); return }
        vm.recognize(Bitmap.createBitmap(src, l, t, w, h))
    }
}
