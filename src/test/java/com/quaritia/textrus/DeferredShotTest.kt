package com.quaritia.textrus

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Runs in a JVM of its own (surefire reuseForks=false), where CameraX starts with one back camera. */
@RunWith(RobolectricTestRunner::class)
class DeferredShotTest {
    @get:Rule val rule = createEmptyComposeRule()

    @OptIn(ExperimentalCameraProviderConfiguration::class)
    @Test fun aTapDeferredUntilTheCameraOpensIsDroppedWhileAPhotoLoads() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            // 0x21..0x23: the HAL's JPEG, private and YUV formats.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply { for (f in 0x21..0x23) addOutputSize(f, Size(320, 240)) }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // CameraX's executor waits for the latch, so the camera binds only after the tap.
        val open = CountDownLatch(1)
        val executor = Executors.newSingleThreadExecutor().apply { execute { open.await() } }
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).setCameraExecutor(executor).build())
        launch().use { scenario ->
            val vm = scenario.vm()
            val shutter = rule.onAllNodes(iconButtons)[1]
            shutter.performClick()
            scenario.onActivity { vm.busy = true }
            // Listeners run in the order they were added: once this one has run, the screen's own is posted.
            val ready = CountDownLatch(1)
            ProcessCameraProvider.getInstance(app).addListener({ ready.countDown() }, Runnable::run)
            open.countDown()
            ready.await()
            rule.waitForIdle()
            scenario.onActivity { vm.busy = false }
            shutter.assertIsEnabled()
        }
    }
}
