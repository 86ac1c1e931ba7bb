/*
 * Tests Api's request building and response parsing against the test server that AppTest sets up.
 * Each test fills the shared fixtures (dramas, me, config) or overrides a route with a fixed reply
 * body. It then calls Api and checks the requests the server recorded, read through paths.
 * Relative media paths are expected to be resolved against base. Several tests check that a second
 * call is answered without a new request.
 */
package app.velvalia.video

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Issue 3: Api's parsing and request rules, called directly against the MockWebServer backend. */
class ApiTest : AppTest() {
    /**
     * The server root with its trailing slash removed, so expected URLs read "$base/c/1.jpg".
     */
    private val base get() = server.url("").toString().trimEnd('/')
    /**
     * Uses the most recent recorded request for path, so checks see the call just made.
     */
    private fun url(path: String) = paths(path).last().requestUrl!!
    private fun q(path: String, k: String) = url(path).queryParameter(k)

    /**
     * Runs before each test, so Fp.id is ready for the fp parameters and redeem bodies checked
     * below.
     */
    @Before fun fp() = Fp.init(ApplicationProvider.getApplicationContext())

    @Test fun exploreSearchDetail() = runBlocking {
        dramas = listOf(drama(1, "剧1"), drama(2, "剧2").put("cover", "http://cdn/2.jpg")
            .put("tags", JSONArray(listOf("都市", "神豪"))).put("today_eps", 2))
        val list = Api.explore(1, "new", "dushi")
        // explore sends its arguments as query parameters, plus a fixed limit of 24.
        assertEquals(listOf("1", "24", "new", "dushi"), listOf("page", "limit", "sort", "theme").map { q("/api/theater/exploreList", it) })
        // A relative cover gains base; an absolute one is kept as it is.
        assertEquals(listOf("$base/c/1.jpg", "http://cdn/2.jpg"), list.map { it.cover })
        assertEquals(listOf(listOf("甜宠", "逆袭"), listOf("都市", "神豪")), list.map { it.tags })
        // Only the drama with today_eps set reports showNew. The default gives false with 0.
        assertEquals(listOf(false to 0, true to 2), list.map { it.showNew to it.todayEps })
        assertEquals("完结" to "1万", list[0].statusText to list[0].playCountText)

        // Tags given as one string with quotes and a full-width comma still split into three plain
        // names.
        routes["/api/search/result"] = { ok(JSONObject().put("list", JSONArray(listOf(drama(5, "甜宠剧").put("tags", "'A'，'B', C"))))) }
        val found = Api.search("甜 宠").single()
        // The keyword keeps its inner space, and search asks for page 1.
        assertEquals("甜 宠" to "1", q("/api/search/result", "keyword") to q("/api/search/result", "page"))
        assertEquals(listOf(5, "甜宠剧", "$base/c/5.jpg", listOf("A", "B", "C")), listOf(found.id, found.title, found.cover, found.tags))

        val d = Api.detail(4)
        assertEquals("4", q("/get-detail", "id"))
        assertEquals(listOf(4, "剧4", "已完结", "88", "简介4", listOf("甜宠", "逆袭")), listOf(d.id, d.title, d.statusText, d.chaseCount, d.desc, d.tags))
        // With this fixture, detail returns seven episodes, and episode n is titled 第n集.
        assertEquals((1..7).map { Episode(it, "第${it}集") }, d.episodes)
    }

    @Test fun play() = runBlocking {
        assertEquals("$base/v/3.m3u8", Api.play(7, 3))
        assertEquals(listOf("7", "3", Fp.id), listOf("id", "ep", "fp").map { q("/get-play", it) })
        // errcode 2 maps to LockedException. errcode 1 passes the server's error text on as the
        // exception message.
        routes["/get-play"] = { """{"errcode":2}""" }
        assertTrue(runCatching { Api.play(7, 4) }.exceptionOrNull() is Api.LockedException)
        routes["/get-play"] = { """{"errcode":1,"error":"该剧已下架"}""" }
        assertEquals("该剧已下架", runCatching { Api.play(7, 4) }.exceptionOrNull()!!.message)
    }

    @Test fun meCachedAndRefreshed() = runBlocking {
        me.put("tasks", JSONArray().put(JSONObject().put("status", "pass").put("ts", 1700000000).put("title", "小红书")))
        val m = Api.me()
        assertEquals(listOf(TaskRecord("pass", 1700000000, "小红书")), m.tasks)
        assertEquals(Fp.id, q("/api/me", "fp"))
        // The second me() must equal the first while the recorded count stays 1. meRefresh skips
        // the cache and adds a request.
        assertEquals(m, Api.me())
        assertEquals(1, paths("/api/me").size)
        Api.meRefresh()
        assertEquals(2, paths("/api/me").size)
    }

    @Test fun redeem() = runBlocking {
        var reply = """{"errcode":1,"error":"兑换码无效"}"""
        routes["/api/vip/redeem"] = { reply }
        val self = Fp.id
        assertEquals("兑换码无效", runCatching { Api.redeem("AB C") }.exceptionOrNull()!!.message)
        // The body is form-encoded, with the space sent as %20.
        assertEquals("fp=$self&code=AB%20C", paths("/api/vip/redeem").last().body.readUtf8())

        // Ten days plus one hour ahead is reported as 10 days. An fp equal to the current id
        // leaves Fp.id unchanged.
        reply = ok(JSONObject().put("fp", self).put("vipExpire", System.currentTimeMillis() + 10 * 86_400_000L + 3_600_000))
        assertEquals("当前就是本账号，会员剩余 10 天", Api.redeem("C1"))
        assertEquals(self, Fp.id)

        // me() is called before the switch, so a cached member exists. The later me() still
        // reaches the server with the new fp, so the cached member is not reused after the switch.
        Api.me()
        reply = ok(JSONObject().put("fp", "other123"))
        assertEquals("身份已恢复！", Api.redeem("C2"))
        assertEquals("other123", Fp.id)
        Api.me()
        assertEquals("other123", q("/api/me", "fp"))

        // A reply without fp gives the plain success text.
        reply = """{"ok":true}"""
        assertEquals("兑换成功", Api.redeem("C3"))
    }

    @Test fun siteConfigAndAd() = runBlocking {
        // Key "x" is not a number and is dropped from unlock. The end string must parse to the
        // epoch milliseconds asserted below.
        config.put("unlock", JSONObject("""{"7":2,"9":1,"x":5}"""))
            .put("vipAct", JSONObject().put("enabled", true).put("end", "2027-01-01T08:00:00"))
            .getJSONObject("task").put("kws", JSONArray(listOf("短剧", "甜宠"))).put("imgs", JSONArray(listOf("http://i/a.png", "/x.png", "a.png")))
        val c = Api.siteConfig()
        assertEquals(mapOf(7 to 2, 9 to 1), c.unlock)
        assertEquals(true to 1798761600000L, c.vipActOn to c.vipActEnd)
        assertEquals(listOf("短剧", "甜宠"), c.taskKws)
        // Absolute image URLs stay as they are, a leading slash gains base, and a bare name is
        // routed through shot-img with k.
        assertEquals(listOf("http://i/a.png", "$base/x.png", "$base/shot-img?k=a.png"), c.taskImgs)
        Api.siteConfig()
        // A second siteConfig is answered from the cache, leaving one recorded request.
        assertEquals(1, paths("/api/config").size)

        // Both values of on are checked, so config must reflect each change. A constant aOn or cOn
        // would fail one pass.
        for (on in listOf(true, false)) {
            config.put("ad", JSONObject().put("aOn", on).put("cOn", !on).put("aTitle", "广告"))
            val (ad, domain) = Api.config()
            assertEquals(listOf(on, !on, "广告", "drama.example"), listOf(ad!!.aOn, ad.cOn, ad.aTitle, domain))
        }
    }
}
