/*
 * Opens the invite page from the mine tab and checks three things: the link built from the invite
 * base and me.inviteCode, the progress line against vipAct, and the QR image. Clipboard, share
 * chooser and gallery insert are read back through Robolectric's shadows. The activity end date
 * drives a countdown.
 */
package app.velvalia.video

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Issue 10: the invite page — link, QR, copy, share, save to gallery, progress and the activity countdown. */
class InviteTest : AppTest() {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun qrShown() = rule.onAllNodesWithContentDescription("邀请二维码").fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) { waitText(t); rule.onNodeWithText(t).performScrollTo().performClick(); rule.waitForIdle() }
    private fun openInvite() = start().also { click("我的"); click("邀请好友领永久会员"); waitText("一键分享") }

    @Test fun inviteFromMine() {
        openInvite()
        // With config.invite empty, the expected link uses this base with r set to inviteCode ic9.
        val link = "https://invite.example/?r=ic9"
        // Default vipAct has days 5 and per 3, so one invite gives 1/5, +3 days each, and 5 − 1 =
        // 4 still needed.
        waitText(link); waitText("已邀 1/5 人 · 每邀1人+3天"); waitText("还差 4 人得永久")
        rule.waitUntil(10_000) { qrShown() }
        click("复制"); waitText("邀请链接已复制")
        assertEquals(link, ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        tap("一键分享")
        val chooser = startedIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
        // Robolectric's own stream for an unknown uri fails to close on Java 17, so the row gets a plain one.
        val png = ByteArrayOutputStream()
        // Starting ids at 0 gives the inserted image row the uri ending in /1, which is the uri
        // the stream is registered for.
        shadowOf(ctx.contentResolver).apply { setNextDatabaseIdForInserts(0)
            registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png) }
        tap("保存图片"); waitText("二维码已存到相册")
        // Bytes 1 to 3 of the PNG signature read PNG.
        assertEquals("PNG", String(png.toByteArray(), 1, 3))
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.any {
            it.uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) &&
                it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) == "image/png" })
    }

    @Test fun configuredBaseGoalReachedAndCountdown() {
        // Fifty hours ahead, written in GMT+8; the countdown shows 49: once any time has passed.
        val end = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+8") }
            .format(System.currentTimeMillis() + 50 * 3_600_000L)
        config.put("invite", "https://go.example").put("vipAct", JSONObject().put("enabled", true).put("days", 2).put("end", end))
        me.put("inviteCount", 3)
        openInvite()
        // Three invites against a goal of 2 count as reached.
        waitText("https://go.example/?r=ic9"); waitText("已邀 3/2 人"); waitText("已达成，永久会员到手")
        waitText("距结束 49:")
    }

    @Test fun noEndAndNoCodeYet() {
        config.put("vipAct", JSONObject().put("enabled", true).put("days", 5))
        // With no invite code the QR is not drawn.
        me.put("inviteCode", "")
        openInvite()
        // Without an end in vipAct, 长期有效 shows in place of a countdown.
        waitText("已邀 1/5 人"); waitText("长期有效")
        assertTrue(!qrShown())
    }
}
