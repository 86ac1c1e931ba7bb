/*
 * Plays one episode of a series with ExoPlayer over HLS, reading data through a 512 MB disk cache
 * that is held in a file-level variable so every player screen reuses one SimpleCache. The
 * composable keeps Compose state (error, locked, buffering, title, episode list, unlock
 * threshold). playEp, the player listener and the metadata fetch write that state, and the
 * overlays read it. On entry it locks portrait, builds the player and calls playEp for the
 * requested episode, then loads details and the site config. Leaving the screen restores the
 * orientation and releases the player. Changing episode navigates to a new player route that
 * replaces the current one, so each episode gets a fresh composition and player.
 */
package app.velvalia.video

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 持久磁盘缓存（多剧共享，最多 512MB，LRU 淘汰）。
private var simpleCache: SimpleCache? = null

/**
 * 播放页：强制竖屏；播放走 ExoPlayer+持久缓存；
 * 沉浸式底部控制条(上一集/选集抽屉/下一集)；点击切换控件显示；缓冲转圈；
 * 失败重试 + 两按钮(重试/返回)。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(nav: NavHostController, id: Int, ep: Int) {
    // activity is null when the context is not an Activity, and the orientation changes are then
    // skipped.
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    val scope = rememberCoroutineScope()
    // An empty string means no error; any non-empty text shows the error overlay and hides the
    // bottom bar and the spinner.
    var error by remember { mutableStateOf("") }
    var locked by remember { mutableStateOf(false) }        // 当前集收费锁定 → 解锁弹窗
    // Starts true so the spinner shows before the first stream loads.
    var buffering by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf("") }
    var eps by remember { mutableStateOf<List<Episode>>(emptyList()) }
    // Last free episode number. Int.MAX_VALUE stays when the config fails or has no entry for this
    // id, and then no episode is locked.
    var unlockFrom by remember { mutableIntStateOf(Int.MAX_VALUE) }
    var showEps by remember { mutableStateOf(false) }

    var showControls by remember { mutableStateOf(true) }

    // 强制竖屏；退出时恢复原方向。
    DisposableEffect(Unit) {
        // The previous orientation is read before the change so that onDispose can restore it.
        val prev = activity?.requestedOrientation
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onDispose { if (prev != null) activity?.requestedOrientation = prev }
    }

    val player = remember {
        // SimpleCache locks its directory, and a second instance on the same folder fails, so the
        // first instance built is stored and reused by later screens.
        val cache = simpleCache ?: SimpleCache(
            File(ctx.cacheDir, "video"),
            LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024),
            StandaloneDatabaseProvider(ctx),
        ).also { simpleCache = it }
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("LgApp/1.0").setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error falls back to the network instead of
        // failing playback.
        val ds = CacheDataSource.Factory().setCache(cache)
            .setUpstreamDataSourceFactory(upstream).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        // HlsMediaSource.Factory means every URL returned by Api.play is handled as an HLS
        // playlist.
        ExoPlayer.Builder(ctx).setMediaSourceFactory(HlsMediaSource.Factory(ds)).build().apply {
            playWhenReady = true
        }
    }

    // Resets the flags first so the spinner shows and any old overlay disappears at once. It then
    // fetches the URL and starts playback in a coroutine, returning before the request finishes.
    fun playEp(target: Int) {
        error = ""; locked = false; buffering = true
        scope.launch(Dispatchers.Main) {
            try {
                // Api.LockedException from this call marks the episode as paid and shows the
                // unlock dialog instead of an error.
                val url = Api.play(id, target)
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare(); player.play()
            } catch (e: Api.LockedException) {
                locked = true; buffering = false
            } catch (e: Exception) {
                // Any other failure keeps its message for the retry overlay, or this fallback text
                // when the message is null.
                error = e.message ?: "该集暂时无法播放"; locked = false; buffering = false
            }
        }
    }

    // Keyed on id, so it runs once per composition of this route; another episode arrives as a new
    // route, not as a rerun.
    LaunchedEffect(id) {
        playEp(ep)
        // Failures here are swallowed. The title and eps stay empty, which leaves the next-episode
        // button enabled and the sheet empty.
        try { val d = Api.detail(id); title = d.title; eps = d.episodes } catch (_: Exception) {}
        try { unlockFrom = Api.siteConfig().unlock[id] ?: Int.MAX_VALUE } catch (_: Exception) {}
    }

    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Every other state, including IDLE and ENDED, clears buffering.
                buffering = (state == Player.STATE_BUFFERING)
            }
            override fun onPlayerError(err: PlaybackException) {
                // Only the first error is kept, so it does not overwrite a message from playEp;
                // playEp clears error, so a later failure can show again.
                if (error.isEmpty()) error = "播放出错：${err.errorCodeName}"
            }
        }
        // onDispose removes the listener and then releases the player. The player is remembered in
        // this composition, so leaving the route both detaches and releases it.
        player.addListener(l)
        // Leaving the screen or switching episodes disposes it; the player is released with it.
        onDispose { player.removeListener(l); player.release() }
    }

    // Tapping the background toggles only the bottom bar; the top bar stays visible.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable { showControls = !showControls },
    ) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    useController = true
                    // The built-in previous and next buttons are hidden because episode switching
                    // goes through the bottom bar and the routes.
                    setShowNextButton(false); setShowPreviousButton(false)
                    keepScreenOn = true
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // 顶部返回栏。
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth()
                .background(Color(0x88000000)).statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
            }
            // For title "X" and ep 3 this reads "X 第3集"; before the details load it is just "第3集".
            Text(
                buildString { if (title.isNotEmpty()) append("$title ") ; append("第").append(ep).append("集") },
                color = Color.White, maxLines = 1, style = MaterialTheme.typography.bodyMedium,
            )
        }

        // 沉浸式底部选集条(白字，无上一集时灰色禁用)；仅在无错误遮罩时显示。
        if (showControls && error.isEmpty()) {
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color(0x88000000)).navigationBarsPadding()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "上一集",
                modifier = Modifier
                    .clickable(enabled = ep > 1) {
                        // popUpTo with inclusive drops the current player entry, so back from the
                        // new episode returns to the screen before the player, not to this
                        // episode.
                        nav.navigate("player/$id/${ep - 1}") { popUpTo("player/$id/$ep") { inclusive = true } }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (ep > 1) Color.White else Color(0xFF666666),
                style = MaterialTheme.typography.bodyMedium,
            )
            Surface(
                modifier = Modifier.clickable { showEps = true },
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF1DB87A),
            ) {
                Text(
                    "选集",
                    Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
                    color = Color.White, style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                "下一集",
                modifier = Modifier
                    .clickable(enabled = eps.isEmpty() || ep < eps.size) {
                        // Enabled while eps is empty, so it works before the details load. With 10
                        // episodes it is disabled on ep 10, which relies on sort numbers running
                        // from 1 to eps.size.
                        nav.navigate("player/$id/${ep + 1}") { popUpTo("player/$id/$ep") { inclusive = true } }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (eps.isNotEmpty() && ep >= eps.size) Color(0xFF666666) else Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        }

        // Hidden whenever the error overlay is up, even if buffering is still true.
        if (buffering && error.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color(0xFF1DB87A))

        // The LockedException branch leaves error empty, so the unlock dialog and the error
        // overlay do not appear together.
        if (locked) {
            UnlockDialog({ nav.popBackStack() }, { nav.navigate("mine") }, { nav.navigate("task") })
        }

        // Retry calls playEp, which clears error and locked first, so the overlay closes while the
        // new request runs.
        if (error.isNotEmpty() && !locked) {
            Column(
                Modifier.align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = Color.White, textAlign = TextAlign.Center)
                Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { playEp(ep) }) { Text("重试") }
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(onClick = { nav.popBackStack() }) { Text("返回") }
                }
            }
        }
    }

    // 选集抽屉(ModalBottomSheet)：由选集按钮打开；当前集高亮、收费集金色。
    if (showEps) {
        ModalBottomSheet(onDismissRequest = { showEps = false }, containerColor = Color(0xFF182019)) {
            Column(Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text("选集（共${eps.size}集）", Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White, style = MaterialTheme.typography.titleSmall)
                // Five fixed columns, capped at 360 dp high, so the list for a long series scrolls
                // inside the sheet.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier.heightIn(max = 360.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    // Keyed by sort, so episode numbers must be unique; a duplicate key makes the
                    // lazy grid throw.
                    items(eps, key = { it.sort }) { epi ->
                        val cur = epi.sort == ep
                        // Shadows the screen-level locked flag and only picks this cell's text
                        // color. With unlockFrom 5, episode 5 is free and 6 is locked, because
                        // isLocked uses a strict greater-than.
                        val locked = isLocked(unlockFrom, epi.sort)
                        Box(
                            Modifier.padding(6.dp)
                                .background(
                                    if (cur) Color(0xFF1DB87A) else Color(0xFF333333),
                                    RoundedCornerShape(6.dp),
                                )
                                .clickable {
                                    // Closes the sheet before navigating, and the current route is
                                    // replaced as with the previous and next buttons.
                                    showEps = false
                                    nav.navigate("player/$id/${epi.sort}") {
                                        popUpTo("player/$id/$ep") { inclusive = true }
                                    }
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${epi.sort}",
                                color = when {
                                    // The current episode gets dark text on the green background;
                                    // otherwise locked episodes are gold and the rest are grey.
                                    cur -> Color(0xFF0B0B0E)
                                    locked -> Color(0xFFF5C518)
                                    else -> Color(0xFFAAAAAA)
                                },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 该集是否收费锁定（以 siteConfig.unlock 中本剧的起始集为门槛）。 */
private fun isLocked(unlockFrom: Int, idx: Int): Boolean = idx > unlockFrom
