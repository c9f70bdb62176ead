package com.quaritia.textrus

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun shutterBeforeTheCameraIsBoundGivesUpAfterSixSeconds() {
        launch().use {
            val notReady = "Камера ещё не готова — нажмите ещё раз"
            rule.mainClock.autoAdvance = false
            rule.onAllNodes(iconButtons)[1].performClick()
            rule.mainClock.advanceTimeBy(5_900)
            assertFalse(ShadowToast.showedToast(notReady))
            rule.mainClock.advanceTimeBy(200)
            assertTrue(ShadowToast.showedToast(notReady))
        }
    }

    @Test fun shotOpensTheCropScreenAndIsDeleted() {
        launch().use { scenario ->
            val vm = scenario.vm()
            val shot = jpeg(textBitmap(300, 200), "shot_1.jpg")
            scenario.onActivity { vm.onShot(shot) }
            vm.settle()
            rule.onNodeWithText("Распознать").assertExists()
            assertEquals(300, vm.photo!!.width)
            assertFalse(shot.exists())
        }
    }

    @Test fun photoTurnsByExifAndKeepsItsLongSideWithin2560() = runBlocking {
        val turned = jpeg(textBitmap(40, 20))
        ExifInterface(turned).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val photo = loadPhoto(turned)
        assertEquals(20 to 40, photo.width to photo.height)
        assertEquals(Bitmap.Config.ARGB_8888, photo.config)
        assertEquals(2560, loadPhoto(jpeg(textBitmap(6000, 30))).width)
    }
}
