/*
 * Base for the app's UI tests: MainActivity runs under Robolectric against a MockWebServer whose
 * dispatcher records each request and answers from routes by path. startServer builds the default
 * routes from the mutable config, me and dramas fields, points api.base at the server and empties
 * the app's process-wide caches. A subclass edits those fields or routes before calling start. It
 * then drives Compose with waitText and click and checks traffic with paths and waitRequest. stop
 * closes every launched scenario.
 */
package app.velvalia.video

import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor

/** Shared helper: a MockWebServer at api.base answers as the backend; the app starts as a user starts it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val server = MockWebServer()
    /**
     * Thread-safe because the dispatcher appends from server threads while the test thread reads
     * the list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Replies by path; a test replaces what it needs before start(). */
    val routes = mutableMapOf<String, (RecordedRequest) -> String>()
    /**
     * The /api/config route serializes this object on each request, so edits made before the app
     * asks are what the app receives.
     */
    var config = JSONObject("""{"unlock":{"7":2},"vipAct":{"enabled":false,"per":3,"days":5},
        "task":{"auto":0,"days":3,"textsXhs":["好剧推荐"],"kws":["短剧"]},"announce":{"enabled":false},
        "about":{"contact":"wx:drama","domain":"drama.example"},"invite":"","ad":{"aOn":false,"cOn":false}}""")
    var me = JSONObject("""{"vipExpire":0,"inviteCount":1,"invite_paid":0,"vipCode":"VC123","inviteCode":"ic9","pending":0,"tasks":[]}""")
    var dramas = (1..3).map { drama(it, "剧$it") }

    fun drama(id: Int, title: String) = JSONObject().put("video_id", id).put("title", title).put("cover", "/c/$id.jpg")
        .put("tags", "[\"甜宠\",\"逆袭\"]").put("play_count_text", "${id}万").put("serialize_status_text", "完结")
    fun ok(data: Any) = JSONObject().put("errcode", 0).put("data", data).toString()

    /**
     * Runs after a subclass init block, so these five routes replace any same-path entries set
     * there; routes for other paths survive.
     */
    @Before fun startServer() {
        routes["/api/config"] = { ok(config) }
        routes["/api/me"] = { ok(me) }
        // Only page 1 has items and any other page is empty, so the feed ends after one page
        // unless a test overrides this route.
        routes["/api/theater/exploreList"] = { r ->
            ok(JSONObject().put("list", JSONArray(if (r.requestUrl!!.queryParameter("page") == "1") dramas else emptyList<Any>())))
        }
        routes["/get-detail"] = { r -> val id = r.requestUrl!!.queryParameter("id")!!.toInt()
            ok(JSONObject().put("playlet_id", id).put("video_title", "剧$id").put("serialize_status_text", "已完结")
                .put("chase_count", "88").put("tags", "甜宠，逆袭").put("description", "简介$id")
                .put("episodes", JSONArray((1..7).map { JSONObject().put("sort", it).put("title", "第${it}集") }))) }
        // A server-relative path such as /v/3.m3u8, which the player tests expect to be resolved
        // against api.base.
        routes["/get-play"] = { r -> ok(JSONObject().put("video_url", "/v/${r.requestUrl!!.queryParameter("ep")}.m3u8")) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before routing, so a route that reads requests already counts the one
                // it is answering.
                requests += request
                // Keyed by encoded path with the query ignored; an unknown path gets a 200 with {}
                // as body.
                val body = routes[request.requestUrl!!.encodedPath]?.invoke(request) ?: "{}"
                return MockResponse().setBody(body)
            }
        }
        server.start()
        System.setProperty("api.base", server.url("").toString().trimEnd('/'))
        // The app's process-wide caches start empty, as in a new process.
        listOf("meCache", "cfgCache").forEach { Api::class.java.getDeclaredField(it).apply { isAccessible = true }.set(Api, null) }
        HomeCache.tabs.clear(); HomeCache.announceShown = false
        // Robolectric clears the main looper between tests, which can drop the run that Compose's main dispatcher
        // has posted and leave its queue stuck: run it again.
        (AndroidUiDispatcher.Main[ContinuationInterceptor]!!.let { d ->
            d.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d) } as Runnable).run()
        SearchCache.hot = null; SearchCache.history.clear(); DetailCache.map.clear()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun stop() { scenarios.forEach { runCatching { it.close() } }; server.shutdown() }

    /** Launches MainActivity and lets the splash pass. */
    fun start(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it; waitText("热播") }

    fun waitText(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitText matches a substring, but onNodeWithText needs exactly one node with exactly this
     * text.
     */
    fun click(text: String) { waitText(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    fun paths(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }
    fun waitRequest(path: String, n: Int = 1) = rule.waitUntil(10_000) { paths(path).size >= n }
    /**
     * Each call removes and returns the next started activity intent, or null when none is left.
     */
    fun startedIntent(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
}
