/*
 * Exercises the drama detail and the player: openDetail launches the app, opens 剧1 from the feed
 * and waits until the detail and the cOn ad card are shown. The init block sets the unlock rule,
 * turns that ad on and serves a valid empty playlist for every episode. Tests find the ExoPlayer
 * in the activity's view tree to check the loaded URL, and read eps to see which episodes were
 * requested.
 */
package app.velvalia.video

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 8: detail (info, 超前 locks, UnlockDialog, c ad) and player (backend URL in ExoPlayer, errors, episodes). */
class DetailPlayerTest : AppTest() {
    private lateinit var s: ActivityScenario<MainActivity>
    init { config.put("unlock", JSONObject().put("1", 2))
        .put("ad", JSONObject().put("cOn", true).put("cUrl", "https://ad.example/c").put("cTitle", "限时*福利"))
        // A valid empty HLS playlist: a malformed one makes ExoPlayer raise an error that hides the controls.
        (1..7).forEach { routes["/v/$it.m3u8"] = { "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-ENDLIST\n" } } }

    // The ad card comes from the request made just before the (cached) unlock config and me are applied.
    private fun settle() { waitText("88 人在追"); waitText("限时福利"); rule.waitForIdle() }
    private fun openDetail() { s = start(); click("剧1"); settle() }
    /**
     * onFirst because texts such as 超前 occur on more than one node; the scroll brings the item
     * into view before the click.
     */
    private fun tap(text: String) { rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Episode numbers of the /get-play requests in order, e.g. [1, 2, 1] after next and then
     * previous.
     */
    private fun eps() = paths("/get-play").map { it.requestUrl!!.queryParameter("ep")!!.toInt() }
    /**
     * Walks the decor view depth-first on the main thread for the first PlayerView; null if none
     * is shown or it has no player.
     */
    private fun player(): ExoPlayer? {
        var p: ExoPlayer? = null
        s.onActivity { a ->
            fun find(v: View): PlayerView? = v as? PlayerView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            p = find(a.window.decorView)?.player as ExoPlayer?
        }
        return p
    }
    private fun waitUri(ep: Int) = rule.waitUntil(10_000) {
        // Compares with the absolute server URL, so the relative path from /get-play must have
        // been resolved.
        player()?.currentMediaItem?.localConfiguration?.uri?.toString() == server.url("/v/$ep.m3u8").toString()
    }

    @Test fun detailLocksLastEpisodesAndOpensAd() {
        openDetail()
        listOf("剧1", "甜宠 · 逆袭", "已完结", "选集（共7集）", "1", "5", "7").forEach { rule.onNodeWithText(it).assertExists() }
        // With this unlock config and seven episodes, two episodes carry the 超前 mark.
        rule.onAllNodesWithText("超前").assertCountEquals(2)
        click("限时福利")
        startedIntent()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://ad.example/c", it.dataString) }
        for ((button, page) in listOf("邀请/会员解锁" to "邀请好友领永久会员", "做任务解锁" to "去小红书发 3 条评论")) {
            tap("超前"); click(button); waitText(page)
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle()
        }
        // The ad and both unlock pages are reached without any play request.
        assertEquals(0, paths("/get-play").size)
    }

    @Test fun vipSeesNothingLockedAndPlaysAnyEpisode() {
        me.put("vipExpire", System.currentTimeMillis() + 86_400_000L * 365)
        openDetail()
        rule.onAllNodesWithText("超前", substring = true).assertCountEquals(0)
        tap("7"); waitUri(7)
    }

    @Test fun playerHoldsBackendUrlAndStepsEpisodes() {
        openDetail(); rule.onNodeWithText("全效高清", substring = true).performClick()
        waitUri(1); val first = player()!!
        click("下一集"); waitUri(2); rule.waitUntil(10_000) { first.isReleased } // the left screen's player is released
        click("上一集"); waitUri(1)
        assertEquals(listOf(1, 2, 1), eps())
    }

    @Test fun playerErrorsRetryAndLockedEpisode() {
        // eps() already includes the request being answered, so size 1 means the first request
        // fails with 服务器忙; episode 7 always gets errcode 2.
        routes["/get-play"] = { r -> val ep = r.requestUrl!!.queryParameter("ep")
            when { ep == "7" -> """{"errcode":2}"""; eps().size == 1 -> """{"errcode":1,"error":"服务器忙"}"""
                else -> ok(JSONObject().put("video_url", "/v/$ep.m3u8")) } }
        openDetail(); rule.onNodeWithText("全效高清", substring = true).performClick()
        waitText("服务器忙"); rule.onNodeWithText("返回").assertExists()
        click("重试"); waitUri(1)
        click("选集"); waitText("选集（共7集）"); tap("7")
        waitText("本集为超前内容"); click("做任务解锁"); waitText("去小红书发 3 条评论")
        // Retry asks for episode 1 again, and the locked episode 7 is still requested once.
        assertEquals(listOf(1, 1, 7), eps())
    }
}
