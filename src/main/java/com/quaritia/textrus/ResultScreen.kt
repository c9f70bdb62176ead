/*
 * Shows the recognized text in an editable field, with a bottom bar for going back, toggling
 * spaces, starting over and copying to the clipboard. The screen keeps no state of its own and
 * redraws from reads of TextVm. Edits write vm.text and reset vm.withSpaces to null. The banner
 * and both toast checks compare vm.copied with the trimmed vm.text. Buttons and system back only
 * call vm methods or onExit.
 */
package com.quaritia.textrus

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Результат: многострочное поле с прокруткой, чтобы кнопки были ВСЕГДА видны. */
@Composable
fun ResultScreen(vm: TextVm, onExit: () -> Unit) {
    // Captured during composition because the onClick lambdas that show a Toast need a Context,
    // and LocalContext can only be read in composable scope.
    val ctx = LocalContext.current
    // Системная «назад»: если есть фото — возвращает к нему, иначе переснимает.
    BackHandler { if (vm.photo != null) vm.screen = SCR_CROP else vm.retake() }
    // Null vm.copied gives false. Example: copied "abc" and text "abc\n" trim to equal values, so
    // the banner is green; typing "abcd" makes it false and the banner turns orange.
    val inClipboard = vm.copied != null && vm.copied == vm.text.trim()

    // imePadding shrinks this column while the keyboard is open, so the weighted text field gives
    // up height and the bottom bar stays above the keyboard.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF4F5F8)).imePadding(),
        verticalArrangement = Arrangement.Top, // шапка прилипает к верху
    ) {
        TopBar("Распознанный текст", null)

        // Явный статус буфера — пользователь видит, что уже сохранено.
        Text(
            if (inClipboard) "✓ Скопировано в буфер — можно вставлять" else "Текст изменён — нажмите «Копировать»",
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp)
                .background(if (inClipboard) Green else Color(0xFFB4620A), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Нажмите на текст, чтобы исправить",
            Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp),
            color = Color(0xFF6B7383), fontSize = 12.sp,
        )

        // Поле для просмотра/правки — занимает всё доступное место, само скроллится внутри.
        OutlinedTextField(
            value = vm.text, onValueChange = { vm.text = it; vm.withSpaces = null },
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp),
            textStyle = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, color = Color(0xFF1A1A1A)),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                focusedBorderColor = Blue, unfocusedBorderColor = Color(0xFF9FB6D6),
            ),
        )

        // Нижняя панель — всегда на экране, не зависит от длины текста.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shared by all four buttons; only horizontal padding is set (vertical is zero), which
            // leaves the narrow weighted buttons room for their labels.
            val pad = PaddingValues(horizontal = 6.dp)
            // 3 кнопки в один ряд; центральная чуть шире и с переносом текста.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike the system back handler, this always calls vm.retake(), even when
                // vm.photo is set.
                OutlinedButton(
                    onClick = { vm.retake() },
                    modifier = Modifier.weight(1f).heightIn(min = 50.dp),
                    contentPadding = pad,
                ) {
                    Text("Назад")
                }
                // The toast shows only if needOwnCopyToast() is true and, after vm.toggleSpaces()
                // returns, vm.copied equals the trimmed vm.text. So it reports a copy only when
                // the clipboard already holds the toggled text.
                OutlinedButton(
                    onClick = {
                        vm.toggleSpaces()
                        if (needOwnCopyToast() && vm.copied == vm.text.trim())
                            Toast.makeText(ctx, "✓ Скопировано", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1.2f).heightIn(min = 50.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFFEAF2FD)),
                    border = BorderStroke(1.5.dp, Blue),
                    contentPadding = pad,
                ) {
                    // Non-null vm.withSpaces selects "Вернуть пробелы". Any manual edit in the
                    // field sets it back to null, so the label returns to "Убрать пробелы". With
                    // weights 1, 1.2 and 1, this button gets 1.2/3.2 = 37.5% of the row width
                    // (before spacing), and each side button gets 31.25%.
                    Text(
                        if (vm.withSpaces != null) "Вернуть пробелы" else "Убрать пробелы",
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center, lineHeight = 15.sp, maxLines = 2,
                    )
                }
                // Leaves the screen through the caller's onExit callback; it does not touch vm.
                OutlinedButton(
                    onClick = onExit,
                    modifier = Modifier.weight(1f).heightIn(min = 50.dp),
                    contentPadding = pad,
                ) {
                    // The two side buttons share weight 1 and the same minimum height of 50dp, so
                    // "Назад" and "Новый" stay the same size.
                    Text("Новый")
                }
            }
            // Copies the trimmed text, the same form `inClipboard` compares against, so edits that only
            // add outer whitespace keep the green banner. Empty text copies nothing and only sets
            // `vm.toast`.
            Button(
                onClick = {
                    val t = vm.text.trim()
                    if (t.isEmpty()) { vm.toast = "Текст пустой — копировать нечего"; return@Button }
                    vm.copy(t)
                    if (needOwnCopyToast())
                        Toast.makeText(ctx, "✓ Скопировано", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
                contentPadding = pad,
            ) {
                // The full-width copy button sits below the three-button row, and spacedBy(8.dp)
                // puts 8dp between them.
                Text("Копировать", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}
