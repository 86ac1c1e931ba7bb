/*
 * Drives the home feed through the launched app and reads the exploreList requests it makes to
 * check page, sort and theme. Tests reshape the feed by wrapping the default route, for example to
 * stall or fail a page. They change config's ad, vipAct and announce before start to check what
 * home shows.
 */
package app.velvalia.video

import android.content.Intent
import androidx.compose.ui.test.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Issue 6: the home feed (paging, tabs, themes, load errors), ad strip, activity card, announcement, opening a card. */
class HomeTest : AppTest() {
    private val ex = "/api/theater/exploreList"
    /**
     * Tabs are matched as selectable nodes, apart from other nodes carrying the same label.
     */
    private fun tab(l: String) = rule.onNode(hasText(l) and isSelectable())
    private fun go(l: String) { tab(l).performClick(); rule.waitForIdle() }
    private fun none(t: String) = rule.onAllNodesWithText(t).assertCountEquals(0)
    private fun asked(q: String) = paths(ex).map { it.requestUrl!!.queryParameter(q) }
    /**
     * Replaces vipAct whole, so only enabled, days 4 and end remain.
     */
    private fun act(end: String) = config.put("vipAct", JSONObject().put("enabled", true).put("days", 4).put("end", end))

    @Test fun feedShowsPage1AndCardOpensDetail() {
        start(); waitText("剧2")
        assertEquals(listOf("1", null, null), paths(ex)[0].requestUrl!!.run { listOf("page", "sort", "theme").map { queryParameter(it) } })
        click("剧2"); waitText("剧集详情"); waitRequest("/get-detail")
        assertEquals("2", paths("/get-detail")[0].requestUrl!!.queryParameter("id"))
    }

    @Test fun tabAndThemeAskTheirSortAndTheme() {
        val gate = CountDownLatch(1); val feed = routes[ex]!!
        // Page 2 blocks a server thread for up to 10 s until the gate opens, then falls back to
        // the default route.
        routes[ex] = { r -> if (r.requestUrl!!.queryParameter("page") == "2") gate.await(10, TimeUnit.SECONDS); feed(r) }
        start(); waitRequest(ex, 2) // 热播's page 2 still loading when the tab is switched
        click("今日更新"); gate.countDown()
        rule.waitUntil(10_000) { "new" in asked("sort") }
        click("都市")
        // The theme request keeps the tab's sort, with sort placed before theme in the query.
        rule.waitUntil(10_000) { paths(ex).any { it.requestUrl!!.query!!.endsWith("sort=new&theme=dushi") } }
    }

    @Test fun nextPageNearEndSkipsRepeatsAndEmptyPageStops() {
        dramas = (1..24).map { drama(it, "剧$it") }
        val feed = routes[ex]!!  // page 2 repeats 剧24, shifted over from page 1
        // Page 3 reaches the default route and comes back empty.
        routes[ex] = { r -> if (r.requestUrl!!.queryParameter("page") == "2") ok(JSONObject().put("list", JSONArray(listOf(drama(24, "剧24"), drama(25, "剧25"))))) else feed(r) }
        start(); waitText("剧1"); rule.waitForIdle()
        assertEquals(listOf("1"), asked("page"))
        val grid = rule.onNode(hasScrollToIndexAction())
        // Page 2 adds only 剧25 once 剧24 is dropped, so the grid is still near its end and page 3
        // is requested too.
        grid.performScrollToIndex(23); waitRequest(ex, 3)
        grid.performScrollToIndex(0); grid.performScrollToIndex(24); rule.waitForIdle()
        rule.onNodeWithText("剧25").assertExists(); rule.onAllNodesWithText("剧24").assertCountEquals(1)
        // The empty page 3 ends paging: no page 4 is requested after scrolling to the last card.
        assertEquals(listOf("1", "2", "3"), asked("page"))
    }

    @Test fun failedFirstLoadPullReloadsThenEmptyCategory() {
        var down = true; val feed = routes[ex]!!
        // "<html>" is not JSON, so every load fails while down; afterwards only requests without a
        // theme get dramas.
        routes[ex] = { r -> if (down) "<html>" else if (r.requestUrl!!.queryParameter("theme") == null) feed(r) else ok(JSONObject().put("list", JSONArray())) }
        start(); waitText("加载失败，下拉重试"); none("这个分类暂时没有内容")
        down = false; rule.onNodeWithText("加载失败，下拉重试").performTouchInput { swipeDown(centerY, centerY + 600f, 600) }
        waitText("剧2"); none("加载失败，下拉重试")
        click("都市"); waitText("这个分类暂时没有内容"); none("加载失败，下拉重试")
    }

    @Test fun adStripOnlyWhenOnWithUrlAndTitle() {
        act("")
        val ad = JSONObject("""{"aOn":true,"aTitle":"福利","aBtn":"去看看","aUrl":""}""")
        config.put("ad", ad); start()
        // Each round checks that the strip is hidden, applies the next change and refreshes home
        // with a tab round trip: first the empty aUrl, then aOn false, then an empty aTitle. The
        // last change restores the title, so 福利 shows.
        listOf({ ad.put("aUrl", "https://ad.example").put("aOn", false) }, { ad.put("aOn", true).put("aTitle", "") }, { ad.put("aTitle", "福利") })
            .forEach { waitText("去邀请"); none("去看看"); it(); go("我的"); go("首页") }
        click("福利")
        val i = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://ad.example", i.dataString)
    }

    @Test fun actCardWhileOnAndNotEndedOpensMine() {
        act("2099-01-01T00:00:00"); start()
        // The goal 4 in 已邀 1/4 follows vipAct.days, and the 1 follows me.inviteCount.
        waitText("已邀 1/4 人"); click("去邀请"); waitText("邀请好友领永久会员")
        tab("我的").assertIsSelected()
    }

    @Test fun announcementOncePerProcessAndEndedActHidden() {
        act("2000-01-01T00:00:00")
        config.put("announce", JSONObject().put("enabled", true).put("title", "公告").put("rows", JSONArray().put("今晚上新")))
        config.put("ad", JSONObject("""{"aOn":true,"aTitle":"福利","aUrl":"https://ad.example"}"""))
        start(); waitText("今晚上新"); none("去邀请")
        // After 确定 and a tab round trip the announcement stays closed; the base class resets its
        // shown flag for each test.
        click("确定"); go("我的"); go("首页"); waitText("福利"); none("今晚上新")
    }
}
