/*
 * Checks the mine screen of the launched app: the VIP card from me.vipExpire, and the identity
 * code and help contacts copied to the clipboard. It also covers redeeming codes through
 * /api/vip/redeem and the entries leading to the invite and task pages.
 */
package app.velvalia.video

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Issue 11: the mine screen — VIP card, identity code, redeem, help centre and the invite/task entries. */
class MineTest : AppTest() {
    private val day = 86_400_000L
    /**
     * Text of the clipboard's first item; throws if nothing was copied.
     */
    private fun clip() = ApplicationProvider.getApplicationContext<android.app.Application>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private fun gone(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    private fun tap(t: String) { waitText(t); rule.onNodeWithText(t).performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * 已邀请 1 人 comes from me.inviteCount 1 and marks the screen as loaded.
     */
    private fun mine() = start().also { click("我的"); waitText("已邀请 1 人") }

    @Test fun vipCardIdentityCodeAndHelp() {
        val exp = System.currentTimeMillis() + 365 * day
        me.put("vipExpire", exp)
        mine()
        // Formatted with the default locale and time zone, as the screen is expected to show it.
        waitText("VIP 会员"); waitText("会员到期：" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(exp)))
        tap("我的身份码"); waitText("VC123"); click("复制身份码")
        waitText("身份码已复制，存好别丢"); assertEquals("VC123", clip())
        tap("帮助中心"); waitText("wx:drama"); click("复制")
        waitText("联系方式已复制"); assertEquals("wx:drama", clip())
        tap("帮助中心"); click("永久网址"); waitText("drama.example"); click("复制")
        waitText("永久网址已复制"); assertEquals("drama.example", clip())
    }

    @Test fun redeemCodesAndRestoreIdentity() {
        // The form body ends in code=..., so " GOOD " matches GOOD only if the input is trimmed
        // before sending.
        routes["/api/vip/redeem"] = { r -> val b = r.body.readUtf8()
            when {
                b.endsWith("code=GOOD") -> """{"errcode":0,"msg":"兑换成功，会员+30天"}"""
                // A reply carrying data.fp is expected to restore identity other123, after which
                // me is requested with that fp.
                b.endsWith("code=OTHER") -> """{"errcode":0,"data":{"fp":"other123"}}"""
                else -> """{"errcode":1,"error":"兑换码无效"}"""
            } }
        // Two paid invites raise a single toast, checked at the end after several /api/me
        // refetches.
        me.put("invite_paid", 2)
        mine(); waitText("普通用户")
        tap("兑换码 / 找回身份")
        fun redeem(code: String) { rule.onNode(hasSetTextAction()).performTextReplacement(code); tap("兑换") }
        redeem("BAD"); waitText("兑换码无效")
        // The count taken before redeeming GOOD, so the wait below needs one more /api/me.
        val asked = paths("/api/me").size
        // A 20-year expiry is expected to read 永久会员 after the refetch.
        me.put("vipExpire", System.currentTimeMillis() + 20 * 365 * day)
        redeem(" GOOD "); waitText("兑换成功，会员+30天"); waitRequest("/api/me", asked + 1)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("永久会员").fetchSemanticsNodes().isNotEmpty() }
        redeem("OTHER"); waitText("身份已恢复")
        assertEquals("other123", Fp.id)
        rule.waitUntil(10_000) { paths("/api/me").any { it.requestUrl!!.queryParameter("fp") == "other123" } }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("已成功邀请 2 人，会员奖励已到账", ShadowToast.getTextOfLatestToast())
    }

    @Test fun entriesOpenInviteAndTask() {
        val app = mine()
        for (entry in listOf("已邀请 1 人 ›", "邀请好友领永久会员", "每邀 1 人 +3 天")) {
            // The invite page is left with its ‹ button, the task page by system back.
            tap(entry); waitText("一键分享"); click("‹"); gone("一键分享")
        }
        for (entry in listOf("做任务免费领会员", "审核通过 +3 天")) {
            tap(entry); waitText("去小红书发 3 条评论")
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }; waitText("已邀请 1 人")
        }
    }
}
