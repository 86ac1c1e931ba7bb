/*
 * Renders the home feed: a search capsule that opens the search route, an optional ad banner, an
 * optional VIP activity card, a sort tab row, a theme row, and a two-column grid of drama cards
 * paged from Api.explore. The selected tab and theme pick a TabState from HomeCache, and the
 * screen reads and writes its items, next page, end and loaded flags and scroll position, so a
 * pair that was shown before comes back without a request. The local load fetches page 1 for a
 * pair that has never loaded, the next page when a card near the tail composes, and page 1 again
 * on pull-to-refresh. One loading flag keeps these to a single request at a time. Ad, site config
 * and announcement fetches run on each entry, and their failures are ignored.
 */
package app.velvalia.video

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val Bg = Color(0xFF0E1712)
private val CardBg = Color(0xFF16241B)
/**
 * Unlike Bg and CardBg these two are internal, so other files in the module can use them.
 */
internal val Green = Color(0xFF1DB87A)
internal val TxtSub = Color(0xFF9DB5A6)

/* 首页 tab：热播/今日更新/最新；题材筛选 */
val HOME_TABS = listOf(
    HomeTab("hot", "热播", ""),
    HomeTab("today", "今日更新", "new"),
    HomeTab("new", "最新", "new")
)
/**
 * Each pair is a query key and its label, and the key is passed as the theme argument to
 * Api.explore; the empty key is the 全部 entry.
 */
val HOME_THEMES = listOf("" to "全部", "xiandai" to "现代", "dushi" to "都市", "dananzhu" to "大男主", "gufeng" to "古风", "xiaoyuan" to "校园", "nixi" to "逆袭", "shenhao" to "神豪", "zhanchang" to "战场", "xuanyi" to "悬疑", "xianxia" to "仙侠", "qihuan" to "奇幻")

/**
 * Only tabIdx, theme and the dialog and config values live in remember; the feed content itself
 * lives in ts, which comes from HomeCache and is not reset by this composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavHostController) {
    /* 缓存：切 tab/返回保持内容+滚动 */
    var tabIdx by remember { mutableIntStateOf(0) }
    var theme by remember { mutableStateOf("") }
    val tab = HOME_TABS[tabIdx]
    // ts is looked up again on every recomposition, so after a tab or theme change every read
    // below refers to the new pair's TabState.
    val ts = HomeCache.tab(tab, theme)
    // This flag is shared by all pairs, so while one pair's request runs, load calls for any pair
    // return at once.
    var loading by remember { mutableStateOf(false) }
    // err belongs to the screen, not to a pair, and each load that starts clears it.
    var err by remember { mutableStateOf("") }
    var refreshing by remember { mutableStateOf(false) }
    var adCfg by remember { mutableStateOf<Ad?>(null) }
    // Holds the announcement title and its rows; a non-null value is what shows the dialog.
    var announce by remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    // The site config is paired with the user so ActCard can show invite progress against the
    // config's target.
    var actCfg by remember { mutableStateOf<Pair<SiteConfig, Me>?>(null) }
    val scope = rememberCoroutineScope()

    // Each tab and theme gets its own state, which starts at the scroll position saved in its ts.
    val gridState = remember(tabIdx, theme) { LazyGridState(ts.scrollIndex, ts.scrollOffset) }

    // 加载一页；reset=从第一页重新拉
    fun load(reset: Boolean) {
        // A second call while a request runs is dropped, not queued, and this includes a reset
        // from pull-to-refresh.
        if (loading) return
        // A reset ignores the end flag, so a refresh can reopen a feed that had run out.
        if (!reset && ts.end) return
        loading = true
        err = ""
        // The coroutine keeps the ts and tab of the composition that defined this load, so a
        // response that arrives after a switch still goes into the pair that asked for it.
        scope.launch {
            try {
                // A prefetch uses the stored next page; after pages 1 and 2 have loaded, ts.page
                // is 3.
                val page = if (reset) 1 else ts.page
                val list = Api.explore(page, tab.sort, theme)
                // Items are cleared only after the fetch returns, so a failed refresh keeps the
                // old list on screen.
                if (reset) { ts.items.clear(); ts.page = 1; ts.end = false }
                // An empty page marks the end. Otherwise the next page follows the one just
                // fetched: a reset that gets 20 items stores page 2. A drama already listed is skipped,
                // as a feed that shifted between fetches can repeat it, and grid keys must stay unique.
                if (list.isEmpty()) ts.end = true else { ts.items.addAll(list.filter { n -> ts.items.none { it.id == n.id } }); ts.page = page + 1 }
                // loaded is set even when the first page is empty, which is what allows the empty
                // notice below.
                ts.loaded = true
            } catch (e: Exception) {
                // A failure on a list that already has items is silent, and page and end stay as
                // they were, so the same page is asked for again on the next load.
                if (ts.items.isEmpty()) err = "加载失败，下拉重试"
            }
            // These run after both success and a caught failure, so the spinner item and the
            // refresh flag never stay stuck after an exception.
            loading = false
            refreshing = false
        }
    }

    /* 切 tab/题材：缓存有就直接显示不请求；没有才拉一页 */
    LaunchedEffect(tabIdx, theme) {
        // Only a pair that has never loaded fetches. Cached pairs show their stored items without
        // a request. A load still running for the previous pair is awaited first; its guard would
        // otherwise drop this pair's first load.
        snapshotFlow { loading }.first { !it }
        if (!ts.loaded) load(reset = true)
    }
    /* 离开前记下滚动位置 */
    DisposableEffect(tabIdx, theme) {
        onDispose {
            // The dispose closure holds the previous pair's ts and gridState, so the position is
            // saved to the pair being left, not the one being entered.
            ts.scrollIndex = gridState.firstVisibleItemIndex
            ts.scrollOffset = gridState.firstVisibleItemScrollOffset
        }
    }
    /* 每次进首页拉取配置：广告位 + 活动卡 */
    LaunchedEffect(Unit) {
        // Only the first part of the config result is used; on failure adCfg stays null and no
        // banner shows.
        try { adCfg = Api.config().first } catch (e: Exception) {}
        // actCfg is set only when vipActOn is true and both siteConfig and me succeed; if either
        // call fails, the card stays hidden.
        try { val cfg = Api.siteConfig(); if (cfg.vipActOn) actCfg = cfg to Api.me() } catch (e: Exception) {}
        /* 公告：每会话只显示一次；有公告才显弹窗 */
        if (!HomeCache.announceShown) try {
            // siteConfig is fetched a second time here, separately from the activity card.
            val c = Api.siteConfig()
            // The shown flag is set only when a dialog is actually raised, so an announcement that
            // is off or empty is checked again on the next entry.
            if (c.announceOn && c.announceRows.isNotEmpty()) { announce = c.announceTitle to c.announceRows; HomeCache.announceShown = true }
        } catch (e: Exception) {}
    }
    val ptr = rememberPullToRefreshState()
    // load only launches its request and returns, so endRefresh runs at once and the pull
    // indicator hides while the grid's spinner item shows the rest of the fetch.
    if (ptr.isRefreshing) LaunchedEffect(true) { refreshing = true; load(reset = true); ptr.endRefresh() }

    // safeDrawing padding keeps the whole screen clear of the status bar, navigation bar and
    // cutouts.
    Column(Modifier.fillMaxSize().background(Bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        // 搜索栏：🟢气球 + 胶囊搜索，点击整条跳 search 页
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // 气球
            Box(contentAlignment = Alignment.TopCenter, modifier = Modifier.padding(top = 4.dp)) {
                // 球身：圆
                Box(Modifier.padding(top = 4.dp).size(26.dp).clip(RoundedCornerShape(13.dp)).background(Green))
                // 系口
                Box(Modifier.width(9.dp).height(6.dp).clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)).background(Color(0xFF3DDC97)))
            }
            Spacer(Modifier.width(10.dp))
            // The capsule is only a link; the whole capsule navigates to search and has no text
            // field of its own.
            Surface(Modifier.weight(1f).clickable { nav.navigate("search") }, shape = RoundedCornerShape(999.dp), color = CardBg) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, tint = TxtSub, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp)); Text("搜索剧名", color = TxtSub, fontSize = 14.sp)
                }
            }
        }
        // 广告条
        adCfg?.takeIf { it.aOn && it.aUrl.isNotBlank() && it.aTitle.isNotBlank() }?.let { a ->
            Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { try { nav.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.aUrl))) } catch (e: Exception) {} }, shape = RoundedCornerShape(12.dp), color = Color(0xFF0F6E56)) {
                // The banner shows only when aOn is set and both aUrl and aTitle are non-blank. A
                // tap opens aUrl with ACTION_VIEW, and any exception is swallowed, for example
                // when no app can handle the link.
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (a.aTag.isNotBlank()) { Text(a.aTag, Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFFAC775)).padding(horizontal = 5.dp, vertical = 2.dp), color = Color(0xFF633806), fontSize = 10.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp)) }
                    // Asterisks are removed from the title before it is shown.
                    Text(a.aTitle.replace("*", ""), Modifier.weight(1f), color = Color.White, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (a.aBtn.isNotBlank()) Text(a.aBtn, Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White).padding(horizontal = 10.dp, vertical = 4.dp), color = Color(0xFF0F6E56), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        /* VIP 活动卡：开了+没过期才显，点击去「我的」 */
        actCfg?.let { (c, me) -> if (c.vipActOn && (c.vipActEnd <= 0 || c.vipActEnd > System.currentTimeMillis())) ActCard(c, me) { nav.navigate("mine") } }
        // tab 强绿荧光，未选淡
        TabRow(selectedTabIndex = tabIdx, containerColor = Color.Transparent, contentColor = Green, divider = {}) {
            HOME_TABS.forEachIndexed { i, t ->
                val sel = tabIdx == i
                // Changing tabIdx re-keys gridState, the load effect and the dispose effect
                // together, which is what saves the old scroll position and restores the new one.
                Tab(selected = sel, onClick = { tabIdx = i },
                    text = { Text(t.label, fontSize = if (tabIdx == i) 15.sp else 14.sp, fontWeight = FontWeight.Bold, color = if (tabIdx == i) Green else TxtSub) })
            }
        }
        // 题材切换，可横滑
        val themeIdx = HOME_THEMES.indexOfFirst { it.first == theme }.coerceAtLeast(0)
        // An unknown theme key gives index -1, which is raised to 0. The indicator is empty, so
        // only the color and weight show the selection.
        ScrollableTabRow(selectedTabIndex = themeIdx, containerColor = Color.Transparent, contentColor = Green, edgePadding = 10.dp, indicator = {}, divider = {}) {
            HOME_THEMES.forEach { (key, name) ->
                val sel = theme == key
                Tab(selected = sel, onClick = { theme = key },
                    text = { Text(name, fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, color = if (sel) Green else Color(0xFF9AA0A8)) })
            }
        }
        // The nested scroll connection routes the grid's overscroll at the top into the
        // pull-to-refresh state.
        Box(Modifier.weight(1f).nestedScroll(ptr.nestedScrollConnection)) {
            LazyVerticalGrid(state = gridState, columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys join id and title, and load already drops repeated ids. Each card within
                // the last three, for example cards 17 to 19 of 20, starts an effect keyed on the
                // list size, so a new page starts a new prefetch, and the loading and end guards
                // drop the extra calls.
                items(ts.items.size, key = { "${ts.items[it].id}|${ts.items[it].title}" }) { idx ->
                    DramaCard(ts.items[idx]) { nav.navigate("detail/${ts.items[idx].id}") }
                    // 滑近尾 3 条就 prefetch
                    if (idx >= ts.items.size - 3) LaunchedEffect(ts.items.size) { load(reset = false) }
                }
                // While any request runs, a spinner item is added after the cards, across the full
                // row.
                if (loading) item(span = FullRowSpan) {
                    Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Green, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) }
                }
            }
            // The two notices are drawn over the grid, so a pull over them reaches the grid's pull-to-refresh.
            // The empty notice shows only after a successful load with no items, no error, and no load
            // running.
            if (err.isNotEmpty() && ts.items.isEmpty()) {
                // The error appears only over an empty list, so a failed prefetch below loaded
                // items does not cover them.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(err, color = TxtSub) }
            }
            if (!loading && ts.loaded && ts.items.isEmpty() && err.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("这个分类暂时没有内容", color = TxtSub)
                }
            }
            // The container is composed only while refreshing or part way through a pull, so it
            // draws nothing when idle.
            if (ptr.isRefreshing || ptr.progress > 0f) PullToRefreshContainer(state = ptr, modifier = Modifier.align(Alignment.TopCenter), containerColor = CardBg, contentColor = Green)
        }
        /* 公告弹窗：每会话一次；确定=已读 */
        announce?.let { (title, rows) -> AlertDialog(
            onDismissRequest = { announce = null },
            containerColor = Color(0xFF223026),
            title = { Text(title, style = MaterialTheme.typography.titleMedium) },
            text = { Column { rows.forEach { Text(it, modifier = Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium) } } },
            confirmButton = { TextButton(onClick = { announce = null }) { Text("确定", color = Green, fontWeight = FontWeight.Bold) } },
        ) }
    }
}

/* 加载一页（网格条目 prefetch 用）：规则同 HomeScreen 里的 load；theme 为 null 按 "" */
fun load(ts: TabState, scope: CoroutineScope, loading: MutableState<Boolean>, err: MutableState<String?>, tab: HomeTab,
         theme: MutableState<String?>, refreshing: MutableState<Boolean>, reset: Boolean) {
    // It follows the same rules as the local load, but its state comes in through MutableState
    // holders that the caller owns, so the same guards apply across every call that shares them.
    if (loading.value || (!reset && ts.end)) return
    loading.value = true
    err.value = ""
    scope.launch {
        try {
            val page = if (reset) 1 else ts.page
            // A null theme is sent as the 全部 key.
            val list = Api.explore(page, tab.sort, theme.value ?: "")
            if (reset) { ts.items.clear(); ts.page = 1; ts.end = false }
            if (list.isEmpty()) ts.end = true else { ts.items.addAll(list.filter { n -> ts.items.none { it.id == n.id } }); ts.page = page + 1 }
            ts.loaded = true
        } catch (e: Exception) {
            if (ts.items.isEmpty()) err.value = "加载失败，下拉重试"
        }
        loading.value = false
        refreshing.value = false
    }
}

/* 限时活动卡：标题+进度+倒计时+去邀请；点整卡触发 onClick */
@Composable fun ActCard(cfg: SiteConfig, me: Me, onClick: () -> Unit) {
    // An empty remain means there is no countdown text to show.
    var remain by remember { mutableStateOf("") }
    // 倒计时：每秒刷新剩余时间，结束后停
    LaunchedEffect(cfg.vipActEnd) {
        // An end time of zero or less means the activity is open-ended, so no countdown runs and
        // remain stays empty.
        if (cfg.vipActEnd <= 0L) return@LaunchedEffect
        while (true) {
            val left = cfg.vipActEnd - System.currentTimeMillis()
            if (left <= 0L) { remain = "已结束"; break }
            // Example: 3,725,000 ms left gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
            // Hours are not wrapped at 24, so 30 hours shows as 30.
            remain = String.format("%02d:%02d:%02d", left / 3600000, left % 3600000 / 60000, left % 60000 / 1000)
            // The loop stops at the end time or when the effect is cancelled, which happens when
            // the card leaves composition or vipActEnd changes.
            delay(1000)
        }
    }
    // The target is vipActDays when positive, otherwise 5, and both the progress bar and the text
    // use it.
    val target = if (cfg.vipActDays > 0) cfg.vipActDays else 5
    // Example: 3 invites with a target of 5 gives 0.6; 7 invites is capped at 1, so the bar never
    // overflows.
    val pct = (me.inviteCount.toFloat() / target).coerceIn(0f, 1f)
    val hot = Color(0xFF2A2110); val soft = Color(0xFFF7DE8B); val deep = Color(0xFF2E1F08)
    Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = hot) {
        Box {
        // 左上角「限时活动」角标
        Text("限时活动", Modifier.align(Alignment.TopStart).offset(y = (-7).dp).padding(start = 12.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xFFD85A30)).padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 9.sp
        )
        Row(Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cfg.vipActTitle.ifBlank { "免费领永久会员" }, color = soft, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(3.dp))
                Text("每邀1人+${cfg.vipActPer}天 · 满${target}人直接永久", color = Color(0xFFB3A06A), fontSize = 11.sp)
                Spacer(Modifier.height(7.dp))
                // 进度条
                Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp)).background(Color(0xFF171208))) {
                    // The fill's width is pct of the track's width, so 0.6 fills three fifths.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(pct).clip(RoundedCornerShape(99.dp)).background(soft))
                }
                Spacer(Modifier.height(3.dp))
                // The countdown suffix is added only while remain holds a running time; an
                // open-ended or finished activity shows just the count.
                Text("已邀 ${me.inviteCount}/$target 人" + if (remain.isNotBlank() && remain != "已结束") " · 距结束 $remain" else "", color = Color(0xFF8A7A4A), fontSize = 10.sp)
            }
            Spacer(Modifier.width(12.dp))
            Text("去邀请", Modifier.clip(RoundedCornerShape(10.dp)).background(soft).padding(horizontal = 14.dp, vertical = 9.dp), color = deep, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
    }
}

/**
 * Draws one grid cell, with a 3:4 cover, one corner badge, a play count chip and three text lines;
 * a tap anywhere on it calls onClick.
 */
@Composable fun DramaCard(d: DramaItem, onClick: () -> Unit) {
    // 封面 3:4 裁剪填充；标题/标签紧凑
    Column(Modifier.clip(RoundedCornerShape(10.dp)).background(CardBg).clickable(onClick = onClick)) {
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(model = d.cover, contentDescription = d.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)), contentScale = ContentScale.Crop)
            // A positive todayEps badge takes priority over NEW, so a card shows at most one of
            // the two.
            if (d.todayEps > 0) {
                // 今日更新集数角标
                Text("今日+${d.todayEps}", Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFD85A30)).padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            } else if (d.showNew) {
                Text("NEW", Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Green).padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            // The play count chip sits at the bottom right of the cover, and the same text is
            // repeated in the status line below.
            if (d.playCountText.isNotBlank()) Text(d.playCountText, Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 10.sp)
        }
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(d.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // 状态行：完结 · 23.3万在追
            val stat = buildString {
                if (d.statusText.isNotBlank()) append(d.statusText)
                // The separator is added only after a status text; with a blank status the line is
                // just the count followed by 在追.
                if (d.playCountText.isNotBlank()) { if (isNotEmpty()) append(" · "); append(d.playCountText).append("在追") }
            }
            // This Text is drawn even when stat is empty.
            Text(stat, color = Color(0xFF5F7A68), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            // Tags are joined with the same dot separator and cut to one line.
            if (d.tags.isNotEmpty()) Text(d.tags.joinToString(" · "), color = TxtSub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
