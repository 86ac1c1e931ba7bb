/*
 * Renders an invite page that loads the current user and site config once, builds an invite link
 * from the configured base and the user's invite code, and shows it as a QR image, copyable text
 * and a share intent. A second effect turns the configured activity end time into a ticking
 * countdown string. Progress toward the target count is drawn from the invite count and the
 * configured day target. Copy and save actions report back through the shared msg state shown
 * below the buttons.
 */
package app.velvalia.video

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val IBg = Color(0xFF0E1712)
private val ICard = Color(0xFF16241B)
private val IGreen = Color(0xFF1DB87A)
private val ISub = Color(0xFF9DB5A6)
private val IGold = Color(0xFFF7DE8B)
private val IGoldCard = Color(0xFF2A2110)
private val IGoldBorder = Color(0xFF6B5518)

/**
 * Encodes the content into a size×size bit matrix and paints each module black or white pixel by
 * pixel, so the default 512 costs 262,144 setPixel calls; any encoding or bitmap failure yields
 * null instead of throwing.
 */
fun qrBitmap(content:String, size:Int=512): Bitmap? = try {
    val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val bmp = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888)
    for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x,y, if (m.get(x,y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    bmp
} catch (_:Exception){ null }

@Composable
fun InviteScreen(nav: NavHostController) {
    val ctx = LocalContext.current; val cb = LocalClipboardManager.current; val scope = rememberCoroutineScope()
    var me by remember { mutableStateOf<Me?>(null) }
    var cfg by remember { mutableStateOf<SiteConfig?>(null) }
    var msg by remember { mutableStateOf("") }
    var remain by remember { mutableStateOf("") }
    // Each request has its own try, so a failed user refresh still lets the config load; failures
    // leave the state null and the screen falls back to defaults.
    LaunchedEffect(Unit) {
        try { me = Api.meRefresh() } catch (_: Exception) {}
        try { cfg = Api.siteConfig() } catch (_: Exception) {}
    }
    // Keyed on the end time, so the countdown starts once cfg arrives and restarts if the end
    // changes; a missing or non-positive end leaves remain empty.
    LaunchedEffect(cfg?.vipActEnd) {
        val end = cfg?.vipActEnd ?: 0L; if (end <= 0L) return@LaunchedEffect
        while (true) {
            val d = end - System.currentTimeMillis()
            if (d <= 0) { remain = "已结束"; break }
            // Hours are not wrapped at 24, e.g. d = 3,725,000 ms gives 1 h, 125,000 % … → 2 min, 5
            // s, shown as "01:02:05", while 50 hours shows "50:…". The loop ends by the break or
            // when the effect is cancelled during delay.
            remain = "%02d:%02d:%02d".format(d/3_600_000, d%3_600_000/60_000, d%60_000/1000); delay(1000)
        }
    }
    // Only a base starting with "http" is accepted; otherwise the fixed fallback base is used. The
    // link is built even before the user loads, ending in an empty r value.
    val base = cfg?.inviteBase?.takeIf { it.startsWith("http") } ?: "https://invite.example"
    val link = "$base/?r=${me?.inviteCode ?: ""}"
    // Recomputed only when link changes; stays null while the invite code is missing or blank,
    // which keeps the spinner below showing.
    val qr = remember(link) { me?.inviteCode?.takeIf { it.isNotBlank() }?.let { qrBitmap(link) } }
    // Target defaults to 5 when config is absent; left is clamped so extra invites never show a
    // negative remainder, e.g. 7 invites of 5 gives 0.
    val days = cfg?.vipActDays ?: 5; val left = (days - (me?.inviteCount ?: 0)).coerceAtLeast(0)

    Column(Modifier.fillMaxSize().background(IBg)
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 14.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) { Text("‹", color = Color.White, fontSize = 15.sp) }
            Text("邀请好友领永久会员", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // The gold activity banner appears only when the config explicitly turns the activity on;
        // null config hides it.
        if (cfg?.vipActOn == true) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = IGoldCard, border = BorderStroke(1.dp, IGoldBorder)) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("限时活动", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFD85A30)).padding(horizontal = 8.dp, vertical = 3.dp))
                    Spacer(Modifier.weight(1f))
                    // The countdown is shown only while remain holds a live value; an empty value
                    // or the ended text both fall back to the other label.
                    Text(if (remain.isNotBlank() && remain != "已结束") "距结束 $remain" else "长期有效",
                        color = IGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = ICard) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Null qr covers both the not-yet-loaded user and a failed encoding, so a failure
                // shows an endless spinner.
                if (qr != null) {
                    Image(bitmap = qr.asImageBitmap(), contentDescription = "邀请二维码", modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)))
                } else {
                    Box(Modifier.size(180.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = IGreen) }
                }
                Spacer(Modifier.height(10.dp))
                Text("好友扫码或点链接打开，就算你的邀请", color = ISub, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = ICard) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(link, color = ISub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Text("复制", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(IGreen)
                        .clickable { cb.setText(AnnotatedString(link)); msg = "邀请链接已复制" }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
        Spacer(Modifier.height(12.dp))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The per-invite days default to 3, the same default used in the rules list below.
            Text("已邀 ${me?.inviteCount ?: 0}/$days 人 · 每邀1人+${cfg?.vipActPer ?: 3}天",
                color = ISub, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (left > 0) Text("还差 $left 人得永久", color = IGold, fontSize = 12.sp)
            else Text("已达成，永久会员到手 🎉", color = IGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(99.dp)).background(ICard)) {
            // Fill fraction is invites over target clamped to 0..1, e.g. 3 of 5 fills 60% and 8 of
            // 5 fills the whole bar.
            Box(Modifier.fillMaxHeight().fillMaxWidth(((me?.inviteCount ?: 0).toFloat()/days).coerceIn(0f,1f)).clip(RoundedCornerShape(99.dp)).background(IGold))
        }
        Spacer(Modifier.height(14.dp))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Any failure to start the chooser is swallowed, so the button silently does nothing
            // in that case.
            Button(onClick = {
                try {
                    val st = Intent(Intent.ACTION_SEND).apply { type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "免费看短剧，点这个链接就行 👉 $link") }
                    ctx.startActivity(Intent.createChooser(st, "发给好友"))
                } catch (_: Exception) {}
            }, Modifier.weight(1f).height(46.dp), shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = IGreen)) { Text("一键分享", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(8.dp))
            // Runs in the composition's scope and passes qr as it is, possibly null; the callback
            // writes the result text into msg for display.
            Button(onClick = { scope.launch { saveQrImage(qr, ctx) { msg = it } } }, Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF223026))) { Text("保存图片", fontWeight = FontWeight.Bold) }
        }
        // Shared status line for the copy and save actions; hidden while msg is empty.
        if (msg.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(msg, color = IGreen, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
        Spacer(Modifier.height(14.dp))

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = ICard) {
            Column(Modifier.padding(12.dp)) {
                Text("规则", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("· 好友点开你的链接或扫码进入，就算邀请成功", color = ISub, fontSize = 12.sp, lineHeight = 18.sp)
                Text("· 每邀 1 人，你立得 +${cfg?.vipActPer ?: 3} 天会员，即时到账", color = ISub, fontSize = 12.sp, lineHeight = 18.sp)
                // Reuses the same days value that drives the progress text and bar, so the rule
                // and the bar agree.
                Text("· 活动期间累计满 $days 人，直接升级永久会员", color = ISub, fontSize = 12.sp, lineHeight = 18.sp)
                Text("· 同一网络 24 小时内只计 1 次，自己邀自己不算", color = ISub, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
