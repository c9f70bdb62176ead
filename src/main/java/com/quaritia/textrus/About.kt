/*
 * Builds the "about" dialog: a scrollable white card inside a dialog, holding an app badge, the
 * installed version, text blocks, a button that opens an external page and a close button. The
 * badge draws a vector icon built once, when the file's top-level values are first initialised,
 * through a local stroke helper. The external link goes through openUrl, which reports failure
 * through a callback; the dialog puts that text into vm.toast so whatever observes the view model
 * can show it. Dismissing the dialog and pressing the last button both call the same onClose.
 */
package com.quaritia.textrus

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Public constant, used here only by the products button through openUrl.
 */
const val PRODUCTS_URL = "https://appstudio.example/product.html"

/**
 * Text colours private to this file, shared by several text blocks in AboutDialog.
 */
private val TextDark = Color(0xFF1D2330)
private val TextGray = Color(0xFF3A4250)

/** Векторная иконка приложения: уголки рамки сканера и буквы «Aa». */
private val AppIconVec: ImageVector = run {
    // The viewport is 108 by 108 units on a 108dp canvas, so one path unit equals one dp at this
    // size.
    ImageVector.Builder("AppIcon", 108.dp, 108.dp, 108f, 108f).apply {
        // Local helper that adds a stroke-only path (no fill) with round caps and joins; every
        // shape of the icon goes through it, differing only in path data, colour and width.
        fun line(d: String, c: Color, w: Float) =
            addPath(addPathNodes(d), fill = null, stroke = SolidColor(c), strokeLineWidth = w,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        // The frame corners use a thinner stroke (4) than the letters (5).
        line("M30,41 V35 A5,5 0 0 1 35,30 H41 M67,30 H73 A5,5 0 0 1 78,35 V41 M78,67 V73 A5,5 0 0 1 73,78 H67 M41,78 H35 A5,5 0 0 1 30,73 V67", Yellow, 4f)
        line("M37,66 L46.5,41 L56,66 M40.5,57.5 H52.5", Color.White, 5f)
        line("M71.5,59.5 A6,6.5 0 1 1 59.5,59.5 A6,6.5 0 1 1 71.5,59.5 Z M71.5,51 V66", Color.White, 5f)
    }.build()
}

/** Открыть внешнюю ссылку в браузере; при неудаче вернуть текст ошибки. */
fun openUrl(ctx: Context, url: String, onFail: (String) -> Unit) {
    // Catching Exception covers the case where no activity handles ACTION_VIEW, turning it into a
    // message instead of a crash.
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // The message names the URL; the exception itself is dropped.
        onFail("Не нашёлся браузер, чтобы открыть $url")
    }
}

@Composable
private fun AppBadge() {
    // The clip comes before the background, so the gradient is drawn inside the rounded 50dp
    // square.
    Box(Modifier.size(50.dp).clip(RoundedCornerShape(13.dp))
        .background(Brush.linearGradient(listOf(Color(0xFF2F80ED), Color(0xFF0B3C8C)))),
        contentAlignment = Alignment.Center) {
        // requiredSize ignores the Box's 50dp bound, so the icon is drawn at 92dp and centred,
        // 21dp past each edge; at 92/108 scale the drawn part (units 30 to 78) lands at about 4.6
        // to 45.4dp inside the badge, and the clip hides the empty margin.
        Image(AppIconVec, contentDescription = null, modifier = Modifier.requiredSize(92.dp))
    }
}

/** Карточка-диалог с прокруткой. */
@Composable
private fun Card(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the Column below take 92% of the window width instead
    // of the platform dialog width.
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Clip and background come before verticalScroll, so the rounded white shape stays fixed
        // while content scrolls inside it; the padding is applied inside the scrolled content.
        Column(
            Modifier.fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 8.dp)) {
            content()
        }
    }
}

@Composable
fun AboutDialog(vm: TextVm, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // версия приложения из PackageInfo
    val version = remember {
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
        catch (_: Exception) { "" }
    }
    // onClose doubles as the dismiss handler, so back or a tap outside closes the dialog just as
    // the last button does.
    Card(onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) { AppBadge()
            Column(Modifier.padding(start = 12.dp)) {
                Text("ФотоСканер", color = TextDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (version.isNotEmpty()) Text("версия $version", color = Color(0xFF6B7383), fontSize = 13.sp)
            }
        }
        Text("Распознаёт русский текст с фото. Наведите камеру или возьмите фото из галереи, выделите нужное и нажмите «Распознать» — текст сразу в буфере обмена. Его можно поправить и вставить куда угодно.",
            modifier = Modifier.padding(top = 12.dp), color = TextGray, fontSize = 14.sp, lineHeight = 20.sp)
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(Color(0xFFE9F7EC), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text("Бесплатно и без ограничений", color = Color(0xFF1F6E3A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Без рекламы и подписок. Пользуйтесь на радость!", modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF1F6E3A), fontSize = 13.sp)
        }
        Text("Работает без интернета. Фото и текст никуда не отправляются и не сохраняются.",
            modifier = Modifier.padding(top = 10.dp), color = TextGray, fontSize = 13.sp, lineHeight = 18.sp)
        // промо — создание мобильных приложений под запросы пользователя
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(Color(0xFFEAF2FD), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text("Создаём мобильные приложения под ваши запросы", color = Color(0xFF0B3C8C), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Нужна своя программа для работы или бизнеса — напишите нам через appstudio.example.",
                modifier = Modifier.padding(top = 3.dp), color = TextGray, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // продукты — в браузере, не внутри приложения
        Button(onClick = { openUrl(ctx, PRODUCTS_URL) { vm.toast = it } },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp).heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Blue),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)) {
            // The explicit line break plus maxLines = 2 with ellipsis keeps the label at most two
            // lines; heightIn(min = 52dp) leaves room for both.
            Text("Создаём мобильные приложения\nна appstudio.example", color = Color.White, fontSize = 14.sp,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text("Открытые компоненты: PaddleOCR (Apache 2.0), ONNX Runtime (MIT), Android Jetpack (Apache 2.0), Kotlin (Apache 2.0), Tabler Icons (MIT).",
            modifier = Modifier.padding(top = 12.dp), color = Color(0xFF8A96A8), fontSize = 11.sp, lineHeight = 14.sp)
        // Full-width button that only calls onClose.
        TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Понятно", fontSize = 17.sp) }
    }
}
