package com.quaritia.textrus

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.TouchInjectionScope
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crop screen on an 800 x 200 photo with one word on each half; the touch runs in root pixels,
 *  then «Распознать» reads what is selected. */
@RunWith(RobolectricTestRunner::class)
class CropTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun read(tool: String? = null, touch: TouchInjectionScope.(top: Float, bottom: Float) -> Unit): String =
        launch().use { scenario ->
            val vm = scenario.vm()
            scenario.onActivity {
                vm.photo = textBitmap(800, 200, Triple("LEFT", 60f, 125f), Triple("RIGHT", 460f, 125f))
                vm.screen = SCR_CROP
            }
            tool?.let { rule.onNodeWithText(it).performClick() }
            // The photo is fitted to the width, in the middle of the box between the hint and the tools.
            val hint = rule.onNodeWithText("один палец", substring = true).fetchSemanticsNode().boundsInRoot.bottom
            val tools = rule.onNodeWithText("Прямоугольник").fetchSemanticsNode().boundsInRoot.top
            val width = rule.onRoot().fetchSemanticsNode().size.width
            val middle = (hint + tools) / 2; val half = width / 8f
            rule.onRoot().performTouchInput { touch(middle - half + 2, middle + half - 2) }
            rule.onNodeWithText("Распознать").performClick()
            vm.settle()
            vm.text
        }

    @Test fun rectangleDragSelectsTheLeftWord() =
        assertEquals("LEFT", read { top, bottom -> swipe(Offset(4f, top), Offset(150f, bottom)) })

    @Test fun dragInsideMovesTheSelection() = assertEquals("RIGHT", read { top, bottom ->
        swipe(Offset(4f, top), Offset(150f, bottom))
        swipe(Offset(80f, top + 4), Offset(240f, top + 4))
    })

    @Test fun lassoSelectsTheLeftWord() = assertEquals("LEFT", read("Лассо") { top, bottom ->
        down(Offset(4f, top))
        for (p in listOf(Offset(80f, top), Offset(150f, top), Offset(150f, bottom), Offset(4f, bottom), Offset(4f, top + 4))) moveTo(p)
        up()
    })

    @Test fun tapWithinTheSlopSelectsNothing() =
        assertEquals("LEFT RIGHT", read { top, _ -> down(Offset(100f, top + 20)); moveTo(Offset(110f, top + 20)); up() })
}
