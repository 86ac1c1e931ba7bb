/*
 * Renders a Compose screen for a three-step task: open an outside app through a deep link with a
 * random text copied to the clipboard, read the instructions, then pick screenshots and submit
 * them with Api.taskSubmit. TaskScreen keeps all of its state in remembered variables. The site
 * config and the result of Api.meRefresh are fetched once when the screen enters composition. The
 * image picker replaces the bitmap list, and that list drives the thumbnails, the counter and
 * whether the submit button is enabled. The private reload helper launches a refresh and ignores
 * its failure; openVia reports whether an intent for the package com.xingin.xhs could be started.
 */
package app.velvalia.video

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These colours are shared by every composable here; TaskGreen is internal, so other files in the
 * same module can also use it.
 */
private val TaskBg = Color(0xFF0E1712)
private val TaskCard = Color(0xFF16241B)
internal val TaskGreen = Color(0xFF1DB87A)
private val TaskSub = Color(0xFF9DB5A6)
private val TaskGold = Color(0xFFF7DE8B)
private val TaskPurple = Color(0xFF7C3AED)

/** 带数字绿色圈的步骤标题 */
@Composable private fun StepTitle(num: String, title: String) {
    Row(horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The clip comes before background, so the green fill is painted inside the circle rather
        // than as a square.
        Box(Modifier.size(24.dp).clip(CircleShape).background(TaskGreen), contentAlignment = Alignment.Center) {
            Text(num, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable private fun StepDesc(text: String) {
    Text(text, color = TaskSub, fontSize = 13.sp, lineHeight = 20.sp)
}

/**
 * Emits three nodes straight into the caller's Column, putting 14dp on each side of the rule, so
 * every step section is spaced the same.
 */
@Composable private fun Divider() {
    Spacer(Modifier.height(14.dp))
    HorizontalDivider(color = Color(0xFF223026))
    Spacer(Modifier.height(14.dp))
}

/** 任务评论页：1 跳转平台 / 2 任务说明 / 3 上传3张截图提交 */
@Composable
fun TaskScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val cm = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Stays null until Api.siteConfig returns, and also if that call throws. The screen then falls
    // back to 3 days, no comment text, no keyword and the bundled asset demo images.
    var config by remember { mutableStateOf<SiteConfig?>(null) }
    var me by remember { mutableStateOf<Me?>(null) }
    // The picker replaces this list as a whole and a successful submit empties it. Its size alone
    // decides the thumbnails, the counter text and whether submitting is allowed.
    var imgs by remember { mutableStateOf(listOf<Bitmap>()) }
    var submitting by remember { mutableStateOf(false) }
    // An empty msg hides the result line; msgOk only picks its colour, green or red.
    var msg by remember { mutableStateOf("") }
    var msgOk by remember { mutableStateOf(false) }
    var showDemo by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition. The config call
    // finishes or fails first, and only then is the refresh launched in its own coroutine on
    // scope.
    LaunchedEffect(Unit) {
        try { config = Api.siteConfig() } catch (_: Exception) {}
        reload(scope) { me = it }
    }

    // 多选截图：读成 Bitmap 填进 imgs（点上传区域重选）
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Decoding runs on Dispatchers.IO so large images do not block the main thread; imgs is
        // assigned back on the composition scope once every URI has been tried.
        scope.launch {
            imgs = withContext(Dispatchers.IO) {
                uris.mapNotNull { u ->
                    try {
                        // A null stream or undecodable data yields null, and mapNotNull drops it.
                        // If three items are picked and one is not an image, imgs holds two
                        // bitmaps and submit stays disabled.
                        ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
                    } catch (_: Exception) { null }
                }
            }
        }
    }

    // Copying the delegated state into plain vals lets the null checks further down smart-cast;
    // Kotlin does not smart-cast delegated properties.
    val c = config; val m = me
    // The day count is used in the card text and in the "ok" task status. It is 3 only when config
    // is null.
    val days = c?.taskDays ?: 3
    val pending = m?.pending ?: 0

    Column(Modifier.fillMaxSize().background(TaskBg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
            Text("做任务", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {

            // ── 卡片：做任务免费领会员 ──
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = TaskCard) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("做任务免费领会员", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text("去小红书发 3 条评论，把截图传回来，审核通过立得 +$days 天会员。约 1 分钟做完，天天都能做。",
                                color = TaskSub, fontSize = 13.sp, lineHeight = 19.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        // Any pending count above zero switches the tag to the amber "审核中" label;
                        // zero or an unknown value shows the green "今日可做" tag.
                        val tagText = if (pending > 0) "审核中" else "今日可做"
                        val tagColor = if (pending > 0) Color(0xFFFFC107) else TaskGreen
                        // A 999dp corner radius is clamped to half the height, which gives a pill
                        // shape at any text length.
                        Text(tagText, color = tagColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                .background(tagColor.copy(0.15f)).padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 1. 点击跳转平台 ──
            StepTitle("1", "点击跳转平台")
            Spacer(Modifier.height(8.dp))
            StepDesc("点击下方小红书图标跳转到APP，评论文案会自动复制到剪贴板，跳转后搜索找到对应作品，粘贴评论即可")
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                // Each tap picks a fresh random comment text and a fresh random keyword, so
                // repeated taps can copy different texts. If a list is empty or config is null,
                // randomOrNull gives null and the empty-string fallback applies.
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable {
                        // 复制评论文案到剪贴板
                        val text = c?.taskTexts?.randomOrNull() ?: ""
                        // An empty or blank text leaves the clipboard unchanged, and the toast
                        // then tells only of the jump.
                        if (text.isNotBlank()) cm.setText(AnnotatedString(text))
                        // The toast is shown before the jump is attempted, so it appears even when
                        // no app can be opened.
                        Toast.makeText(ctx, if (text.isNotBlank()) "✅ 文案已复制，正在跳转小红书…" else "正在跳转小红书…", Toast.LENGTH_SHORT).show()
                        // 拼搜索 URL 跳小红书，失败回启动小红书
                        val kw = c?.taskKws?.randomOrNull() ?: ""
                        // The || short-circuits. The second deep link is tried only when starting
                        // the first one throws. An empty keyword still builds a link ending in
                        // "keyword=".
                        val ok = openVia(ctx, "xhsdiscover://search_result?keyword=" + Uri.encode(kw)) ||
                                 openVia(ctx, "xhsdiscover://home/search?keyword=" + Uri.encode(kw))
                        // The fallback opens the package's launcher activity with no search. A
                        // null launch intent and any exception both end in the same "not
                        // installed" toast.
                        if (!ok) {
                            try {
                                val pm = ctx.packageManager
                                pm.getLaunchIntentForPackage("com.xingin.xhs")?.let { ctx.startActivity(it) }
                                    ?: Toast.makeText(ctx, "未安装小红书，请安装后再来", Toast.LENGTH_LONG).show()
                            } catch (_: Exception) {
                                Toast.makeText(ctx, "未安装小红书，请安装后再来", Toast.LENGTH_LONG).show()
                            }
                        }
                    }) {
                    Box(Modifier.size(68.dp).clip(RoundedCornerShape(18.dp)).background(Color.White),
                        contentAlignment = Alignment.Center) {
                        Text("📕", fontSize = 30.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("小红书", color = Color.White, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("📌 需评论 3 个视频（点上方图标跳转）", modifier = Modifier.fillMaxWidth(),
                color = TaskGold, fontSize = 12.sp, textAlign = TextAlign.Center)

            Divider()

            // ── 2. 任务说明 ──
            StepTitle("2", "任务说明")
            Spacer(Modifier.height(8.dp))
            StepDesc("跳转到APP后，在评论区粘贴文案评论、点赞，然后截图\n回来到最下方提交 3 张截图，审核通过后会员自动到账\n🟣 一共跳转 3 次、评论 3 个视频就行")
            Spacer(Modifier.height(10.dp))
            // This only sets the flag; the dialog at the bottom of TaskScreen is drawn outside the
            // scrolling Column whenever the flag is true.
            Text("不会截？点这里查看示例图", modifier = Modifier.clickable { showDemo = true },
                color = TaskGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)

            Divider()

            // ── 3. 上传3张截图并提交 ──
            StepTitle("3", "上传3张截图并提交 📤")
            Spacer(Modifier.height(8.dp))
            StepDesc("请将 3 张视频的评论截图一次性上传，提交后自动审核")
            Spacer(Modifier.height(12.dp))
            // 上传区域
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(TaskCard)
                .border(1.dp, Color(0xFF2A3B2E), RoundedCornerShape(14.dp))
                .clickable { picker.launch("image/*") }.padding(vertical = 22.dp),
                contentAlignment = Alignment.Center) {
                // Tapping anywhere in this box relaunches the picker. Cancelling keeps the current
                // selection, while picking anew replaces it instead of adding to it.
                if (imgs.isEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("📸", fontSize = 28.sp)
                        Spacer(Modifier.height(6.dp))
                        Text("点击此处 选择截图（可多选）", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(2.dp))
                        Text("一次选满 3 张评论截图", color = TaskSub, fontSize = 12.sp)
                    }
                } else {
                    // 已选截图缩略图，不足 3 张用占位补齐
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // With more than three images, every one is drawn and shares the row width
                        // equally; repeat with a negative count draws no placeholders.
                        imgs.forEach { bmp ->
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
                                modifier = Modifier.weight(1f).aspectRatio(0.55f).clip(RoundedCornerShape(10.dp)))
                        }
                        // Fills the row up to three slots. With two images, one "+" box is drawn
                        // after them so the thumbnails keep the same width.
                        repeat(3 - imgs.size) {
                            Box(Modifier.weight(1f).aspectRatio(0.55f).clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF223026)), contentAlignment = Alignment.Center) {
                                Text("+", color = TaskSub, fontSize = 22.sp)
                            }
                        }
                    }
                }
            }
            if (imgs.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // With imgs.size 2 the text reads "已选 2 张，还差 1 张" in amber; with 3 or more it says
                // submitting is possible, in green.
                val countText = if (imgs.size < 3) "已选 ${imgs.size} 张，还差 ${3 - imgs.size} 张（点上方区域重选）"
                                else "已选 ${imgs.size} 张，可以提交了"
                val countColor = if (imgs.size >= 3) TaskGreen else Color(0xFFFFC107)
                Text(countText, modifier = Modifier.fillMaxWidth(),
                    color = countColor, fontSize = 12.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(14.dp))
            // The button is enabled only with at least three images and no submit running. Setting
            // submitting first disables it at once, so a second tap cannot start a parallel
            // upload.
            Button(onClick = {
                    scope.launch {
                        submitting = true
                        msg = ""
                        try {
                            // Every selected bitmap is passed, even when more than three were
                            // picked. Any exception from the call skips the success steps below.
                            Api.taskSubmit(imgs)
                            msgOk = true
                            msg = "已提交，等待审核"
                            // Clearing the images after success disables the button again and
                            // brings back the empty upload prompt.
                            imgs = emptyList()
                            // The refresh brings in the new task and pending count; if it fails,
                            // the old me value stays.
                            reload(scope) { me = it }
                        } catch (e: Exception) {
                            msgOk = false
                            // The exception's own message is shown when there is one; the fixed
                            // retry text covers a null message.
                            msg = e.message ?: "提交失败，请重试"
                        }
                        // This runs after both the success and the failure branch, so the button
                        // is usable again either way.
                        submitting = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = imgs.size >= 3 && !submitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TaskGreen, disabledContainerColor = Color(0xFF2A3B2E)),
            ) {
                // The label changes with the same flag that disables the button, so the user sees
                // why it cannot be tapped.
                Text(if (submitting) "上传中，别退出…" else "📤 提 交",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (msg.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(msg, modifier = Modifier.fillMaxWidth(),
                    color = if (msgOk) TaskGreen else Color(0xFFFF6B6B),
                    fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(8.dp))
            Text("⚠️ 已接入智能审核，提交后几分钟内自动审核，通过后会员即时到账",
                modifier = Modifier.fillMaxWidth(), color = TaskSub, fontSize = 11.sp, textAlign = TextAlign.Center)

            // The task list appears only after a successful refresh that returned at least one
            // task.
            if (m != null && m.tasks.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("我的任务", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Shows at most the first five tasks in the order they were received; nothing here
                // sorts them.
                m.tasks.take(5).forEach { tk ->
                    Surface(Modifier.fillMaxWidth().padding(vertical = 3.dp), shape = RoundedCornerShape(10.dp), color = TaskCard) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(tk.title.ifBlank { "评论任务" }, color = Color.White, fontSize = 13.sp)
                                // ts is multiplied by 1000 because Date takes milliseconds, so ts
                                // is treated as seconds. The format is month-day and hour-minute
                                // in the device locale.
                                Text(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(tk.ts * 1000)),
                                    color = TaskSub, fontSize = 11.sp)
                            }
                            // Unknown status strings are shown as they are, and the colour mapping
                            // below gives them the same red as "reject".
                            val statusText = when (tk.status) {
                                "ok" -> "+${days}天会员已到账"
                                "pending" -> "审核中"
                                "reject" -> "未通过，修改后再交"
                                else -> tk.status
                            }
                            val statusColor = when (tk.status) {
                                "ok" -> TaskGreen
                                "pending" -> Color(0xFFFFC107)
                                else -> Color(0xFFFF6B6B)
                            }
                            Text(statusText, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── 截图示例弹窗 ──
    if (showDemo) {
        // Tapping outside the dialog and tapping the confirm button both just clear the flag.
        AlertDialog(onDismissRequest = { showDemo = false },
            confirmButton = { TextButton(onClick = { showDemo = false }) { Text("知道了", color = TaskGreen, fontWeight = FontWeight.Bold) } },
            title = { Text("📸 截图示例", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("照这个样子截：能看到你发的评论 + 点赞", color = TaskSub, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // Blank URLs are dropped. If config is null or every URL is blank, the bundled
                    // asset images are shown instead.
                    val remote = c?.taskImgs?.filter { it.isNotBlank() } ?: emptyList()
                    if (remote.isNotEmpty()) {
                        remote.forEach { url ->
                            AsyncImage(
                                model = url, contentDescription = null,
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .padding(vertical = 4.dp),
                            )
                        }
                    } else {
                        // 兜底：本地 asset 示例图
                        listOf("task_demo1.png", "task_demo2.png", "task_demo3.png").forEach { f ->
                            val b = remember(f) { try { ctx.assets.open(f).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null } }
                            // remember(f) decodes each asset once while the dialog stays composed.
                            // An asset that is missing or cannot be decoded gives null and is
                            // skipped, so fewer than three images may show.
                            if (b != null) Image(bitmap = b.asImageBitmap(), contentDescription = null,
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).padding(vertical = 4.dp))
                        }
                    }
                }
            },
            containerColor = TaskCard,
        )
    }
}

/** 尝试用 deeplink 启动小红书；成功 true */
private fun openVia(ctx: Context, deeplink: String): Boolean {
    // Because setPackage limits the intent to that one package, any other app that handles the
    // same scheme is not chosen. When nothing resolves, startActivity throws and false is
    // returned.
    return try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
                setPackage("com.xingin.xhs")
            }
        )
        true
    } catch (_: Exception) { false }
}

/**
 * The refresh runs in its own coroutine on the given scope, so callers do not wait for it. Any
 * exception is swallowed and set is not called, which leaves the previous value in place.
 */
private fun reload(scope: CoroutineScope, set: (Me) -> Unit) {
    scope.launch { try { set(Api.meRefresh()) } catch (_: Exception) {} }
}

/** 刷新 me 到给定状态（submitShots 用） */
internal fun CoroutineScope.reload(me: MutableState<Me?>) = reload(this) { me.value = it }
