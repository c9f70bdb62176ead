package com.quaritia.textrus

import android.app.Application
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM of its own (surefire reuseForks=false), where no model was loaded before. */
@RunWith(RobolectricTestRunner::class)
class MissingModelTest {
    @Test fun aMissingModelIsReportedWithItsReason() {
        val app = object : Application() {
            init { attachBaseContext(ApplicationProvider.getApplicationContext()) }
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        val vm = TextVm(app)
        vm.recognize(textBitmap(320, 120, Triple("TEXT", 20f, 80f)))
        vm.settle()
        assertEquals("РУС не сработал: ocr/dict.txt", vm.toast)
    }
}
