/*
 * Launches MainActivity directly or through start and checks the splash, the bottom bar, how an
 * invite extra is stored and reported, and where the app ad bar sits.
 */
package app.velvalia.video

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 5: splash then home, the bottom bar, the launch invite (kept and reported once) and the app ad bar. */
class LaunchTest : AppTest() {
    private fun tab(l: String) = rule.onNode(hasText(l) and isSelectable())
    private fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test fun splashThenHomeAndBottomBar() {
        // Launched without start, which waits for 热播 and would let the splash pass unseen; use
        // closes the scenario.
        ActivityScenario.launch<MainActivity>(intent()).use {
            waitText("绿果短剧"); waitText("剧1")
            rule.onAllNodesWithText("绿果短剧").assertCountEquals(0)
            // Each tab is paired with a text from its screen.
            for ((l, mark) in listOf("搜索" to "热门短剧", "做任务" to "小红书", "我的" to "邀请好友领永久会员", "首页" to "热播")) {
                tab(l).performClick(); waitText(mark); tab(l).assertIsSelected()
            }
            tab("我的").assertIsNotSelected()
        }
    }

    @Test fun inviteKeptAndReportedOnce() {
        // The scenario is closed at once, yet the hit request is still expected.
        start(intent().putExtra("invite", "ref1")).close()
        waitRequest("/api/invite/hit")
        val body = JSONObject(paths("/api/invite/hit")[0].body.readUtf8())
        assertEquals(Fp.id, body.getString("fp")); assertEquals("ref1", body.getString("ref"))
        assertEquals("ref1", Fp.inviteBy)
        // A second /api/uv marks that the second launch has made its calls before inviteBy and the
        // hit count are checked.
        start(intent().putExtra("invite", "ref2")); waitRequest("/api/uv", 2)
        assertEquals("ref1", Fp.inviteBy); assertEquals(1, paths("/api/invite/hit").size)
    }

    @Test fun adBarAboveBottomBarOpensUrl() {
        // The * in aTitle is dropped and aSub is joined after " · ".
        config.put("ad", JSONObject("""{"aOn":true,"aTitle":"限时*福利","aSub":"点我","aUrl":"https://ad.example/a"}"""))
        start(); waitText("限时福利 · 点我")
        val bar = rule.onNodeWithText("限时福利 · 点我")
        assertTrue(bar.getBoundsInRoot().bottom <= tab("首页").getBoundsInRoot().top)
        bar.performClick()
        val i = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://ad.example/a", i.dataString)
    }
}
