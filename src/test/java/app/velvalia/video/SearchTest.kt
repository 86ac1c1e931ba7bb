/*
 * Runs a search session in the launched app against a /api/search/result route that only has hits
 * for 甜宠. It checks the requests sent, the results and the empty text, and SearchCache.history.
 */
package app.velvalia.video

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 7: the search page through the app: hot list, keyword results, history, empty text, blank keyword. */
class SearchTest : AppTest() {
    private fun type(kw: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(kw) }
    /**
     * Index 0, as the bottom tab also reads 搜索.
     */
    private fun searchButton() { rule.onAllNodesWithText("搜索")[0].performClick(); rule.waitForIdle() }
    private fun keywords() = paths("/api/search/result").map { it.requestUrl!!.queryParameter("keyword") }

    @Test fun searchHistoryAndHot() {
        routes["/api/search/result"] = { r ->
            val hits = if (r.requestUrl!!.queryParameter("keyword") == "甜宠") listOf(drama(11, "甜宠总裁"), drama(12, "甜宠娇妻")) else emptyList()
            ok(JSONObject().put("list", JSONArray(hits)))
        }
        start()
        click("搜索")
        waitText("热门短剧"); waitText("剧3")

        // A blank keyword adds no history and sends no request, as the keyword list checked below
        // shows.
        type("  "); searchButton()
        assertEquals(emptyList<String>(), SearchCache.history.toList())

        type("甜宠"); rule.onNode(hasSetTextAction()).performImeAction()
        waitText("甜宠总裁"); waitText("甜宠娇妻")
        type("无此剧"); searchButton()
        waitText("没有找到相关短剧")
        // History is newest first.
        assertEquals(listOf("无此剧", "甜宠"), SearchCache.history.toList())

        click("甜宠")
        waitText("甜宠总裁")
        assertEquals(listOf("甜宠", "无此剧", "甜宠"), keywords())
        // Searching 甜宠 again from history moves it to the front without a duplicate, though it is
        // requested again.
        assertEquals(listOf("甜宠", "无此剧"), SearchCache.history.toList())

        // With the field empty the hot list is back, and its 剧2 opens detail 2.
        rule.onNode(hasSetTextAction()).performTextClearance()
        click("剧2")
        waitRequest("/get-detail")
        assertEquals("2", paths("/get-detail").last().requestUrl!!.queryParameter("id"))
        waitText("简介2")
    }
}
