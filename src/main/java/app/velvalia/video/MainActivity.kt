/*
 * Sets up the app and its root UI. MainActivity calls Fp.init, starts a background thread that
 * calls Api.siteConfig and Api.me, reports a visit and records any pending invite code, then sets
 * mainContent as the UI. mainContent shows SplashScreen until its flag is cleared. After that it
 * shows a column with the NavHost on top, then an optional AdBar, then the bottom bar. BottomBar
 * shows four tabs only on the tab routes and switches between them through navigateTo.
 * UnlockDialog hands each of its choices back to the caller through callbacks.
 */
package app.velvalia.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.velvalia.video.ui.theme.LgTheme
import kotlinx.coroutines.runBlocking

class MainActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fp has to be initialized before the thread starts, because the thread reads and writes
        // Fp.inviteBy.
        Fp.init(applicationContext)
        // The network calls run on a plain thread, each wrapped in runBlocking, so they run one
        // after another without blocking the UI. Each of the first two calls swallows its own
        // exception, so a failing config or profile call still lets the visit report and invite
        // handling run.
        Thread {
            try { runBlocking { Api.siteConfig() } } catch (_: Exception) {}
            try { runBlocking { Api.me() } } catch (_: Exception) {}
            Api.reportUv()
            // The invite code comes from the launch URI's "invite" query parameter first, then
            // from an "invite" string extra, and otherwise is empty.
            val pendingInvite = intent?.data?.getQueryParameter("invite") ?: intent?.getStringExtra("invite") ?: ""
            // Only the first inviter is kept: once Fp.inviteBy is non-empty, later invite codes
            // are ignored and Api.inviteHit is not called again.
            if (pendingInvite.isNotEmpty() && Fp.inviteBy.isEmpty()) { Fp.inviteBy = pendingInvite; Api.inviteHit(pendingInvite) }
        }.start()
        // The UI is set right after the thread starts, so it never waits for the network calls to
        // finish.
        setContent(content = mainContent)
    }
}

/** 根界面：启动封面 2.2 秒，之后是导航页 + 广告条 + 底部导航 */
val mainContent: @Composable () -> Unit = {
    LgTheme {
        // The splash flag starts true. Each time showSplash is true, the splash is shown and
        // nothing below it is composed.
        val showSplash = remember { mutableStateOf(true) }
        // The effect is keyed on Unit, so it runs once while this composable stays in the
        // composition. The state object itself is passed to hideSplashAfterDelay, so that function
        // can clear the flag.
        LaunchedEffect(Unit) { hideSplashAfterDelay(showSplash) }
        if (showSplash.value) SplashScreen() else Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The nav controller is only created once the splash is gone, so navigation always
            // starts at "home" after the splash.
            val nav = rememberNavController()
            var ad by remember { mutableStateOf<Ad?>(null) }
            // 广告只拉一次；失败就不显示
            LaunchedEffect(Unit) { try { ad = Api.config().first } catch (_: Exception) {} }
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the NavHost all the height left over after AdBar and the bottom
                // bar are measured, which keeps those two pinned to the bottom.
                NavHost(nav, startDestination = "home", modifier = Modifier.weight(1f)) {
                    // Each tab route builds a destination from nav and invokes it with this
                    // composable scope and the back-stack entry.
                    composable("home") { HomeDestination(nav)(this, it) }
                    composable("search") { SearchDestination(nav)(this, it) }
                    composable("task") { TaskDestination(nav)(this, it) }
                    composable("mine") { MineDestination(nav)(this, it) }
                    composable("detail/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                        // If the id argument is missing, it falls back to 0 rather than failing.
                        DetailScreen(nav, it.arguments?.getInt("id") ?: 0)
                    }
                    // The player route needs both an integer id and an integer episode, for
                    // example "player/12/3".
                    composable("player/{id}/{ep}", listOf(navArgument("id") { type = NavType.IntType },
                        navArgument("ep") { type = NavType.IntType })) { PlayerDestination(nav)(this, it) }
                    composable("invite") { InviteScreen(nav) }
                }
                // AdBar draws nothing until the ad loads, and keeps drawing nothing if loading
                // fails.
                AdBar(ad)
                BottomBarContent(nav)()
            }
        }
    }
}

/** 启动封面（品牌引导页） */
@Composable
fun SplashScreen() {
    val bg      = Color(0xFF0E1712)
    val txt     = Color.White
    val subSt   = Color(0xFF7D937F)
    val green   = Color(0xFF1DB87A)
    val trk     = Color(0xFF16241B)
    val loadTxt = Color(0xFF5F7A68)
    val webTxt  = Color(0xFF3D5245)
    Box(
        Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo is a 64dp green circle pushed down 9dp, with a 16x11dp cap rounded on top.
            // The TopCenter alignment places the cap over the circle's upper edge.
            Box(contentAlignment = Alignment.TopCenter) {
                Box(Modifier.padding(top = 9.dp).size(64.dp).clip(CircleShape).background(green))
                Box(Modifier.width(16.dp).height(11.dp)
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                    .background(Color(0xFF3DDC97)))
            }
            Spacer(Modifier.height(14.dp))
            Text("绿果短剧", color = txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("永久免费 · 每日更新", color = subSt, fontSize = 12.sp)
            Spacer(Modifier.height(30.dp))
            // A 110dp track holding a fill fixed at 60%. The bar does not track real loading
            // progress.
            Box(
                Modifier.width(110.dp).height(3.dp)
                    .clip(RoundedCornerShape(99.dp)).background(trk),
                contentAlignment = Alignment.TopStart
            ) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(0.6f)
                    .clip(RoundedCornerShape(99.dp)).background(green))
            }
            Spacer(Modifier.height(8.dp))
            Text("正在加载片单…", color = loadTxt, fontSize = 11.sp)
        }
        // The footer is aligned to the bottom center of the outer Box, 42dp above the edge,
        // independent of the centered column.
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 42.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("永久网址", color = webTxt, fontSize = 10.sp)
            Spacer(Modifier.height(2.dp))
            Text("shortdrama.example", color = green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/* ---------- 底部导航 ---------- */
@Composable
fun BottomBar(nav: NavHostController) {
    val backStack = nav.currentBackStackEntryAsState().value
    // Before any destination is on the back stack, the route counts as "home".
    val route = backStack?.destination?.route ?: "home"
    // Parameterized routes report their pattern, such as "detail/{id}", so the bar hides on the
    // detail, player and invite screens.
    if (route !in listOf("home", "search", "task", "mine")) return
    NavigationBar(containerColor = Color(0xFF141C16)) {
        // A tab is marked selected only when its route equals the current route exactly.
        listOf(
            Triple("home", "首页", Icons.Filled.Home),
            Triple("search", "搜索", Icons.Filled.Search),
            Triple("task", "做任务", Icons.Filled.Star),
            Triple("mine", "我的", Icons.Filled.Person)
        ).forEach { (r, label, icon) ->
            NavigationBarItem(
                icon = { BottomBarIcon(icon, label) },
                label = { BottomBarLabel(label) },
                selected = route == r,
                onClick = { navigateTo(nav, r) },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color(0xFF223026),
                    selectedIconColor = Color(0xFF1DB87A), selectedTextColor = Color(0xFF1DB87A),
                    unselectedIconColor = Color(0xFF9CA8A0), unselectedTextColor = Color(0xFF9CA8A0)
                )
            )
        }
    }
}

@Composable
fun AdBar(ad: Ad?) {
    // The bar is skipped entirely if there is no ad, if it is switched off, or if it lacks a URL
    // or a title.
    if (ad == null || !ad.aOn || ad.aUrl.isEmpty() || ad.aTitle.isEmpty()) return
    val ctx = LocalContext.current
    Surface(Modifier.fillMaxWidth(), color = Color(0xFF0F6E56)) {
        Row(
            Modifier.fillMaxWidth().clickable { openAd(ctx, ad) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start             // ← 内容整体靠左
        ) {
            // The spacer sits inside this branch, so no gap is left when there is no tag.
            if (ad.aTag.isNotEmpty()) {                            // 广告标签
                Surface(shape = MaterialTheme.shapes.small, color = Color(0xFFFAC775)) {
                    AdTagLabel(ad)
                }
                Spacer(Modifier.width(8.dp))
            }
            // The subtitle is appended after " · " only when present, then every asterisk is
            // removed. For example, title "限时*福利" with an empty subtitle shows as "限时福利".
            Text(
                (ad.aTitle + (if (ad.aSub.isNotEmpty()) " · ${ad.aSub}" else ""))
                    .replace("*", ""),
                color = Color.White, style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                modifier = Modifier.weight(1f)                     // 占满右侧空余
            )
            // The button is display only. The tap is handled by the whole row's clickable.
            if (ad.aBtn.isNotEmpty()) {
                Surface(shape = MaterialTheme.shapes.small, color = Color.White) {
                    AdButtonLabel(ad)
                }
            }
        }
    }
}

/** 切换底部 tab：回到起始页之上，保存/恢复各 tab 状态，不重复入栈 */
fun navigateTo(nav: NavHostController, route: String) = nav.navigate(route) {
    // Every tab switch pops back to the start destination and saves the popped tabs' state. For
    // example, home → search → mine leaves the stack as home, mine.
    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
    // Choosing the tab that is already on top does not push a second copy of it.
    launchSingleTop = true
    // Returning to a tab restores the state saved when it was popped.
    restoreState = true
}

@Composable
fun BottomBarIcon(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = label)
}

@Composable
fun BottomBarLabel(label: String) {
    Text(label, fontSize = 11.sp)
}

/** 浏览器打开广告链接，失败忽略 */
fun openAd(ctx: Context, ad: Ad) {
    // Any exception from starting the activity is swallowed, such as when no app can open the URL,
    // so a tap may silently do nothing.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.aUrl))) } catch (e: Exception) {}
}

@Composable
fun AdTagLabel(ad: Ad) {
    Text(ad.aTag, Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = Color(0xFF633806), fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun AdButtonLabel(ad: Ad) {
    Text(ad.aBtn, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color(0xFF0F6E56), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** 超前集解锁提示：邀请/会员 → onInviteOrVip，做任务 → onTask */
@Composable
fun UnlockDialog(onDismiss: () -> Unit, onInviteOrVip: () -> Unit, onTask: () -> Unit) {
    // Tapping outside the dialog calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF223026),
        title = { Text("本集为超前内容", style = MaterialTheme.typography.titleMedium) },
        text = { Text("邀请好友或开通会员即可解锁全部剧集；做任务也能免费领会员", style = MaterialTheme.typography.bodyMedium) },
        confirmButton = { TextButton(onClick = onInviteOrVip) { Text("邀请/会员解锁", color = Color(0xFF1DB87A), fontWeight = FontWeight.Bold) } },
        dismissButton = {
            Row {
                // The task and cancel buttons share the dismiss slot inside one Row, so they
                // appear side by side next to the confirm button.
                TextButton(onClick = onTask) { Text("做任务解锁", color = Color(0xFF1DB87A)) }
                TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF9CA8A0)) }
            }
        },
    )
}
