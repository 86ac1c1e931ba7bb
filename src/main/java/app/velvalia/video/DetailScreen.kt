/*
 * Shows one drama's detail page by id: a cover and info header, an optional ad banner, a play
 * button, a notice about free episodes, the description and a five-column episode grid. The detail
 * starts from DetailCache, and a LaunchedEffect keyed on id then refreshes it and fetches the ad,
 * the per-id unlock count and the VIP flag in turn, each in its own try so that one failure does
 * not skip the rest. Rendering shows the error text first, then a spinner while detail is null,
 * and otherwise the content. Tapping a locked episode sets showUnlock, which brings up
 * UnlockDialog.
 */
package app.velvalia.video

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest

// 剧集详情页
@Composable
fun DetailScreen(nav: NavHostController, id: Int) {
    // Seeded from the cache so that a visited drama renders at once while the refresh runs; when
    // nothing is cached it starts null and the spinner shows.
    var detail by remember { mutableStateOf(DetailCache.map[id]) }
    var err by remember { mutableStateOf("") }
    var ad by remember { mutableStateOf<Ad?>(null) }
    // Counts the trailing episodes that are locked; 0 means none are locked.
    var unlockCount by remember { mutableIntStateOf(0) }   // 锁定（超前）集数
    var showUnlock by remember { mutableStateOf(false) }   // 任务/邀请解锁提示框
    var isVip by remember { mutableStateOf(false) }

    LaunchedEffect(id) {
        // The cache is written only after a successful fetch; any exception leaves detail as it
        // was, either the cached copy or null.
        try { detail = Api.detail(id); DetailCache.map[id] = detail!! } catch (_: Exception) {}
        // The error is set only when neither the cache nor the fetch produced a detail; with a
        // cached copy, a failed refresh simply keeps showing the older data.
        if (detail == null) err = "加载失败，返回重试"
        // If this fails, ad stays null, which hides the banner below.
        try { ad = Api.config().first } catch (_: Exception) {}
        // A missing id in the unlock map falls back to 0, so nothing is locked for that drama.
        try { unlockCount = Api.siteConfig().unlock[id] ?: 0 } catch (_: Exception) {}
        // If this call fails, isVip stays false and the locking rules still apply.
        try { isVip = Api.me().isVip } catch (_: Exception) {}   // VIP 全解锁无需任务
    }

    Column(Modifier.fillMaxSize()) {
        // 顶部栏
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onSurface)
            }
            Text("剧集详情", style = MaterialTheme.typography.titleMedium)
        }
        // The error is checked before detail, so it replaces everything under the top bar;
        // return@Column leaves the outer Column lambda early.
        if (err.isNotEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(err, color = Color(0xFF9CA8A0)) }
            return@Column
        }
        // Copies the delegated state into a local val so that later reads can smart-cast to
        // non-null.
        val d = detail
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF1DB87A)) }
            return@Column
        }
        val ctx = LocalContext.current
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 头部卡
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(d.cover).crossfade(150).build(),
                    contentDescription = d.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(110.dp).aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(10.dp))
                )
                Column(Modifier.padding(start = 12.dp)) {
                    Text(d.title, style = MaterialTheme.typography.titleLarge, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                    if (d.tags.isNotEmpty()) Text(d.tags.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, color = Color(0xFF1DB87A),
                        modifier = Modifier.padding(top = 6.dp))
                    if (d.statusText.isNotEmpty()) Text(d.statusText,
                        style = MaterialTheme.typography.bodySmall, color = Color(0xFF9CA8A0),
                        modifier = Modifier.padding(top = 4.dp))
                    // chaseCount is a string, so an empty value and a literal "0" are both hidden.
                    if (d.chaseCount.isNotEmpty() && d.chaseCount != "0")
                        Text("${d.chaseCount} 人在追",
                            style = MaterialTheme.typography.bodySmall, color = Color(0xFF9CA8A0),
                            modifier = Modifier.padding(top = 4.dp))
                }
            }
            // 详情广告（点击用浏览器打开链接）
            val dUrl = ad?.cUrl; val dTitle = ad?.cTitle
            // The banner needs cOn true and both a non-empty url and a non-empty title; dUrl and
            // dTitle are local copies because the mutable ad state cannot be smart-cast, and the
            // ad!! reads inside depend on this check.
            if (ad?.cOn == true && !dUrl.isNullOrEmpty() && !dTitle.isNullOrEmpty()) {
                Surface(
                    color = Color(0xFF223026),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                        .clickable {
                            // Hands the link to whatever app handles ACTION_VIEW for that URI,
                            // such as a browser.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad!!.cUrl)))
                        }
                ) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Asterisks are removed from the title before it is shown.
                        Text(ad!!.cTitle.replace("*", ""), style = MaterialTheme.typography.bodySmall,
                            color = Color.White, modifier = Modifier.weight(1f))
                        if (ad!!.cBtn.isNotEmpty()) {
                            Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF1DB87A)) {
                                Text(ad!!.cBtn, style = MaterialTheme.typography.bodySmall, color = Color.White,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                            }
                        }
                    }
                }
            }
            // 播放按钮
            if (d.episodes.isNotEmpty()) {
                // Navigates to the first episode in list order, using route player/{id}/{sort}.
                Button(
                    onClick = { nav.navigate("player/${id}/${d.episodes.first().sort}") },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB87A)),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().padding(12.dp)
                ) { Text("▶  全效高清") }
            }
            // 前 N 集免费 提示（非VIP）
            val freeN = (d.episodes.size - unlockCount).coerceAtLeast(0)
            // freeN above is the episode count minus unlockCount, floored at 0; for example, 30
            // episodes with unlockCount 8 give freeN 22. The notice appears only for non-VIP users
            // when something is locked.
            if (unlockCount > 0 && !isVip)
                Surface(color = Color(0xFF2A2110), shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)) {
                    Text("前 $freeN 集免费 · 后续为超前内容，做任务/邀请免费解锁",
                        style = MaterialTheme.typography.bodySmall, color = Color(0xFFFFC107),
                        modifier = Modifier.padding(10.dp))
                }
            // 简介
            if (d.desc.isNotEmpty())
                // The description appears only when it is non-empty.
                Text(d.desc, style = MaterialTheme.typography.bodySmall, color = Color(0xFFB9C4BC),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            // 选集
            Text("选集（共${d.episodes.size}集）", style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(12.dp))
            // Splits the episodes into rows of five; for example, 12 episodes become rows of 5, 5
            // and 2.
            val rows = d.episodes.chunked(5)
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.Top) {
                    // A cell is locked when the user is not VIP, unlockCount is positive and
                    // ep.sort exceeds freeN; this compares the sort value, not the list position,
                    // so with freeN 22 the sorts 23 and above are locked.
                    row.forEach { ep ->
                        val locked = !isVip && unlockCount > 0 && ep.sort > freeN
                        Surface(
                            color = if (locked) Color(0xFF1A1410) else Color(0xFF223026),
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.weight(1f).padding(3.dp)
                                .clickable {
                                    // A locked tap opens the unlock dialog instead of the player.
                                    if (locked) showUnlock = true
                                    else nav.navigate("player/${id}/${ep.sort}")
                                }
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("${ep.sort}", modifier = Modifier.padding(vertical = 12.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (locked) Color(0xFF8A8073) else Color.White,
                                    textAlign = TextAlign.Center)
                                // The Box lets the badge sit in the top-end corner over the
                                // centered number.
                                if (locked) Text("超前", fontSize = 8.sp, fontWeight = FontWeight.Bold,
                                    color = Color(0xFFFFC107), modifier = Modifier.align(Alignment.TopEnd)
                                        .padding(top = 2.dp, end = 4.dp))
                            }
                        }
                    }
                    // Pads a short last row with weighted spacers so its cells keep the width of
                    // full rows; a row of 2 gets 3 spacers.
                    repeat(5 - row.size) { Spacer(Modifier.weight(1f).padding(3.dp)) }
                }
            }
            // Bottom space after the grid so the last row is not flush with the screen edge.
            Spacer(Modifier.height(16.dp))
        }
    }
    // 集数未开 → 解锁提示
    if (showUnlock) {
        // Placed outside the Column so the dialog can show whichever branch rendered; invite or
        // VIP goes to "mine" and task goes to "task", while dismissing only clears the flag.
        UnlockDialog(
            onDismiss = { showUnlock = false },
            onInviteOrVip = { nav.navigate("mine") },
            onTask = { nav.navigate("task") }
        )
    }
}
