/*
 * Builds the "mine" page: a scrolling column with a membership card, invite and task tiles, a list
 * of rows, and two dialogs for the identity code and help. All state is remembered inside
 * MineScreen and handed to small action classes, so taps change these holders and Compose redraws
 * from them. load runs when the screen enters composition and fills me and cfg in the background.
 * Until it finishes, each field falls back to a default such as 0 invites or 3 days. The redeem
 * action receives the same holders that load takes.
 */
package app.velvalia.video

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * MBg is the page background and MCard is the card fill. MGreen and MSub are internal because
 * MineScreenSlots also uses them for its labels.
 */
private val MBg = Color(0xFF0E1712)
private val MCard = Color(0xFF16241B)
internal val MGreen = Color(0xFF1DB87A)
internal val MSub = Color(0xFF9DB5A6)
private val MGold = Color(0xFFF7DE8B)

/** 拉取最新会员信息与站点配置（失败忽略）；邀请奖励到账时提示一次 */
fun load(scope: CoroutineScope, ctx: Context, inviteToast: MutableState<Boolean>, me: MutableState<Me?>, cfg: MutableState<SiteConfig?>) {
    // Each fetch has its own try, so a failed member refresh still lets the config load. A failure
    // keeps the earlier value in place instead of writing null.
    scope.launch(Dispatchers.Main) {   // 提示要在主线程
        try { me.value = Api.meRefresh() } catch (e: Exception) {}
        try { cfg.value = Api.siteConfig() } catch (e: Exception) {}
        // paid is read after both fetches from whatever me holds now. If the refresh failed, that
        // may be an earlier value; a null member counts as 0.
        val paid = me.value?.invitePaid ?: 0
        // inviteToast is the screen's remembered flag, so repeated loads while that state lives
        // show the toast at most once.
        if (paid > 0 && !inviteToast.value) {
            inviteToast.value = true
            Toast.makeText(ctx, "已成功邀请 $paid 人，会员奖励已到账", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * clickable comes before padding, so the whole padded row reacts to taps. The weighted title takes
 * the leftover width and pushes the sub text and chevron to the end.
 */
@Composable private fun MineRow(title: String, sub: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
        Text(sub, color = MSub, fontSize = 12.sp)
        Text("  ›", color = MSub, fontSize = 14.sp)
    }
}

/* 我的：会员状态 / 邀请 / 做任务 / 身份码 / 兑换 / 帮助中心 */
@Composable
fun MineScreen(nav: NavHostController) {
    val ctx = LocalContext.current; val clip = LocalClipboardManager.current; val scope = rememberCoroutineScope()
    val me = remember { mutableStateOf<Me?>(null) }
    val cfg = remember { mutableStateOf<SiteConfig?>(null) }
    val inviteToast = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val showRedeem = remember { mutableStateOf(false) }
    val showIdCard = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(0) }
    // Keyed on Unit, the effect runs once per entry into composition. load launches into the
    // remembered scope, so its work ends when the screen leaves composition, not when the effect
    // ends.
    LaunchedEffect(Unit) { load(scope, ctx, inviteToast, me, cfg) }
    // m is read again on every recomposition, so the card updates as soon as load writes me.
    val m = me.value

    Column(Modifier.fillMaxSize().background(MBg).windowInsetsPadding(WindowInsets.safeDrawing)
        .verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
        Text("我的", Modifier.padding(vertical = 12.dp), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // 用户卡：会员状态 + 邀请数
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MCard) {
            Column(Modifier.padding(16.dp)) {
                // Comparing with true treats a missing member as not VIP.
                val vip = m?.isVip == true
                Text(if (vip) "VIP 会员" else "普通用户", color = if (vip) MGold else Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // 到期超过 10 年即视为永久
                val left = (m?.vipExpire ?: 0L) - System.currentTimeMillis()
                // The non-VIP case is checked first. The date branch is reached only when vip is
                // true, and that requires m to be non-null for the !! read.
                Text(when {
                    !vip -> "开通会员，超前剧集随便看"
                    left > 3650L * 86_400_000L -> "永久会员"
                    else -> "会员到期：" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(m!!.vipExpire))
                }, color = MSub, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // The invite count, the gold tile and the invite row all open the same invite
                // route.
                Text("已邀请 ${m?.inviteCount ?: 0} 人 ›", Modifier.clickable(onClick = InviteNavAction(nav)), color = MGreen, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // 邀请 / 做任务 入口
        Row(Modifier.fillMaxWidth()) {
            // Both tiles carry weight 1f, so they split the row evenly around the 8.dp spacer.
            // clip comes before background, so the fill takes the rounded shape.
            Text("邀请好友领永久会员", Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF2A2110))
                .clickable(onClick = InviteNavAction(nav)).padding(14.dp), color = MGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text("做任务免费领会员", Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(MCard)
                .clickable(onClick = TaskNavAction(nav)).padding(14.dp), color = MGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MCard) {
            Column {
                MineRow("我的身份码", "换机找回会员", ShowIdCardOnAction(showIdCard))
                // The sub text reads 收起 only while the redeem row is open; otherwise it is empty.
                MineRow("兑换码 / 找回身份", if (showRedeem.value) "收起" else "", ToggleRedeemAction(showRedeem))
                if (showRedeem.value) Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The field is controlled: it shows code.value, and CodeInputHandler receives
                    // each edit.
                    OutlinedTextField(code.value, CodeInputHandler(code), Modifier.weight(1f), singleLine = true, placeholder = MineScreenSlots.codePlaceholder)
                    Spacer(Modifier.width(8.dp))
                    Button(RedeemClickAction(scope, code, msg, ctx, inviteToast, me, cfg), colors = ButtonDefaults.buttonColors(containerColor = MGreen),
                        content = MineScreenSlots.redeemLabel)
                }
                // Until the config loads, both reward rows show a default of 3 days.
                MineRow("邀请好友", "每邀 1 人 +${cfg.value?.vipActPer ?: 3} 天", InviteNavAction(nav))
                MineRow("做任务", "审核通过 +${cfg.value?.taskDays ?: 3} 天", TaskNavAction(nav))
                MineRow("帮助中心", "联系方式 / 永久网址", OpenHelpAction(showHelp))
            }
        }
        // msg is handed to the redeem and copy actions, and any non-empty value is shown below the
        // list.
        if (msg.value.isNotEmpty()) Text(msg.value, Modifier.fillMaxWidth().padding(vertical = 10.dp), color = MGreen, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
    }

    // ifBlank turns an empty or whitespace code into null. A missing member and a blank code
    // therefore both show the loading text. Dismissing the dialog and pressing the close button
    // both use CloseIdCardAction.
    if (showIdCard.value) AlertDialog(
        onDismissRequest = CloseIdCardAction(showIdCard), containerColor = MCard,
        title = MineScreenSlots.idCardTitle,
        text = { Text(m?.vipCode?.ifBlank { null } ?: "加载中…", color = MGold, fontSize = 22.sp, fontWeight = FontWeight.Bold) },
        confirmButton = { TextButton(CopyIdCardAction(m, clip, msg, showIdCard), content = MineScreenSlots.idCardCopyLabel) },
        dismissButton = { TextButton(CloseIdCardAction(showIdCard), content = MineScreenSlots.closeLabel) },
    )

    // The help dialog shows one field at a time: tab 0 is the contact, tab 1 the permanent
    // address. tab is remembered outside the dialog, so reopening it keeps the last chosen tab.
    if (showHelp.value) AlertDialog(
        onDismissRequest = CloseHelpAction(showHelp), containerColor = MCard,
        title = MineScreenSlots.helpTitle,
        text = {
            Column {
                Row {
                    // Each label's index is its tab value, so the order of this list must match
                    // the 0/1 branch below.
                    listOf("联系方式", "永久网址").forEachIndexed { i, t ->
                        Text(t, Modifier.clickable(onClick = TabSelectAction(tab, i)).padding(end = 16.dp, bottom = 8.dp),
                            color = if (tab.value == i) MGreen else MSub, fontWeight = if (tab.value == i) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                // A missing config shows an empty string in either tab. CopyFieldAction is given
                // both values together with the tab holder.
                Text(if (tab.value == 0) cfg.value?.contact ?: "" else cfg.value?.foreverDomain ?: "", color = Color.White)
            }
        },
        confirmButton = { TextButton(CopyFieldAction(clip, cfg.value?.contact ?: "", cfg.value?.foreverDomain ?: "", tab, msg, showHelp), content = MineScreenSlots.helpCopyLabel) },
        dismissButton = { TextButton(CloseHelpAction(showHelp), content = MineScreenSlots.closeLabel) },
    )
}
