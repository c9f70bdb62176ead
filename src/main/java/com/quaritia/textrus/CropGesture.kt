/*
 * Handles one pointer gesture, from first touch until every finger lifts, and writes the results
 * into the shared Compose states passed in. One finger either drags the selection, when insideSel
 * accepted the first touch point, or draws a new one: a lasso path for tool 1, a start/end
 * rectangle otherwise. Two or more fingers switch the rest of the gesture to pinch zoom and pan.
 */
package com.quaritia.textrus

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// --- Zhesty vydeleniya ---------------------------------------------------

/** Odin palets — vydelenie ili sdvig vydeleniya. Dva i bol'she — masshtab i sdvig
 *  kartinki; nachatoe vydelenie pri etom sbrasyvaetsya. */
suspend fun AwaitPointerEventScope.cropGesture(
    tool: MutableIntState,
    lasso: MutableState<List<Offset>>,
    start: MutableState<Offset?>, end: MutableState<Offset?>,
    scale: MutableState<Float>, offset: MutableState<Offset>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val moving = insideSel(tool, lasso, start, end, down.position)
    var last = down.position
    var gesture = false          // dva i bol'she palets → odin raz na vsyu zhestikulyatsiyu
    var selecting = false
    while (true) {
        val e = awaitPointerEvent()
        val active = e.changes.filter { it.pressed }
        // The gesture ends once no pointer remains pressed.
        if (active.isEmpty()) break
        if (active.size >= 2) {
            if (selecting) { clearSel(start, end, lasso); selecting = false }
            gesture = true
            val zoom = e.calculateZoom()
            // Scale is clamped to 1..8, so at 4 with zoom 3 it becomes 8, not 12.
            if (zoom != 1f) scale.value = (scale.value * zoom).coerceIn(1f, 8f)
            // At scale 1 the pan resets to zero, so an unzoomed picture cannot shift.
            offset.value = if (scale.value <= 1f) Offset.Zero else offset.value + e.calculatePan()
            e.changes.forEach { it.consume() }
            continue
        }
        // Odin palets, no tol'ko chto byl zhest — nichego ne delaem, zhdem otpuskaniya.
        if (gesture) continue
        val ch = active[0]; val pos = ch.position
        when {
            moving -> {
                val d = pos - last
                // last only advances when there was motion, so each delta is measured from the
                // last applied position.
                if (d != Offset.Zero) { moveSel(tool, lasso, start, end, d); last = pos }
                ch.consume()
            }
            !selecting -> {
                // A 12 px slop keeps taps from starting a selection; the shape is anchored at the
                // down point, not where the slop was crossed.
                if ((pos - down.position).getDistance() > 12f) {
                    selecting = true
                    if (tool.intValue == 1) lasso.value = listOf(down.position, pos)
                    else { start.value = down.position; end.value = pos }
                    ch.consume()
                }
            }
            else -> {
                // Every move event appends a point, so the lasso grows with each event.
                if (tool.intValue == 1) lasso.value = lasso.value + pos else end.value = pos
                ch.consume()
            }
        }
    }
}
