package com.quaritia.textrus

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The clickable nodes without text: the info button, then the shutter. */
val iconButtons = hasClickAction() and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
    if (granted) shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ActivityScenario<MainActivity>.vm(): TextVm {
    var vm: TextVm? = null
    onActivity { vm = ViewModelProvider(it)[TextVm::class.java] }
    return vm!!
}

fun jpeg(b: Bitmap, name: String = "photo.jpg"): File =
    File(ApplicationProvider.getApplicationContext<Application>().cacheDir, name).also { f -> f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test fun startsOnCameraAndExitFinishes() {
        launch().use { scenario ->
            rule.onNodeWithText("камера: 1 обычная · 2 ближе · 3 ещё ближе").assertExists()
            rule.onNodeWithText("Выход").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test fun refusalLeadsToSettingsAndAGrantThereShowsThePreview() {
        launch(granted = false).use { scenario ->
            rule.onNodeWithText("Нужен доступ к камере").assertExists()
            scenario.onActivity { a ->
                val request = shadowOf(a).lastRequestedPermission
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            rule.onNodeWithText("Открыть настройки").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText("Наведите на текст · нажмите на экран — резкость").assertExists()
        }
    }

    @Test fun lensChoiceSurvivesARestart() {
        launch().use { scenario ->
            rule.onNodeWithText("3").performClick()
            val vm = scenario.vm()
            assertEquals(3, vm.lens)
            // The view model's application: lifecycle's factory keeps the first test's one.
            assertEquals(3, TextVm(vm.getApplication()).lens)
            vm.getApplication<Application>().getSharedPreferences("textrus", Context.MODE_PRIVATE).edit().putInt("lens", 9).commit()
            assertEquals(3, TextVm(vm.getApplication()).lens)
        }
    }

    @Test fun pickedPhotoOpensCropAndANonImageGivesAToast() {
        launch().use { scenario ->
            fun pick(f: File) {
                rule.onNodeWithText("Галерея").performClick()
                scenario.onActivity { a ->
                    val started = shadowOf(a).nextStartedActivityForResult
                    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
                }
                scenario.vm().settle()
            }
            pick(jpeg(textBitmap(400, 200)))
            rule.onNodeWithText("Распознать").assertExists()
            pick(File(app.cacheDir, "note.txt").apply { writeText("no photo") })
            rule.waitForIdle()
            assertTrue(ShadowToast.showedToast("Не удалось открыть фото: это не фото или файл пустой"))
        }
    }

    @Test fun resultScreenTogglesSpacesCopiesAndGoesBack() {
        launch().use { scenario ->
            val vm = scenario.vm()
            scenario.onActivity { vm.photo = textBitmap(100, 50); vm.text = "a b"; vm.copy("a b"); vm.screen = SCR_RESULT }
            rule.onNodeWithText("✓ Скопировано в буфер — можно вставлять").assertExists()
            rule.onNodeWithText("Убрать пробелы").performClick()
            assertEquals("ab", clip())
            rule.onNodeWithText("Вернуть пробелы").performClick()
            assertEquals("a b", clip())
            rule.onNode(hasSetTextAction()).performTextReplacement("ab")
            rule.onNodeWithText("Текст изменён — нажмите «Копировать»").assertExists()
            rule.onNodeWithText("Убрать пробелы").performClick()
            rule.waitForIdle()
            assertTrue(ShadowToast.showedToast("Пробелов нет"))
            rule.onNode(hasSetTextAction()).performTextReplacement(" ")
            rule.onNodeWithText("Копировать").performClick()
            rule.waitForIdle()
            assertTrue(ShadowToast.showedToast("Текст пустой — копировать нечего"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Распознать").assertExists()
        }
    }

    @Test fun aboutShowsTheVersionAndTellsWhenNoBrowserOpensTheLink() {
        launch().use { scenario ->
            rule.onAllNodes(iconButtons)[0].performClick()
            rule.onNodeWithText("версия 1.0").assertExists()
            shadowOf(app).checkActivities(true)
            // Robolectric lays out no dialog window, so its buttons are pressed through their semantics.
            rule.onNodeWithText("на appstudio.example", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            assertTrue(ShadowToast.showedToast("Не нашёлся браузер, чтобы открыть $PRODUCTS_URL"))
            rule.onNodeWithText("Понятно").performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("версия 1.0").assertDoesNotExist()
        }
    }
}
