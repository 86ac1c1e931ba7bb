/*
 * Wraps the backend's HTTP API: it builds requests, parses the JSON replies into the app's data
 * classes and keeps two short-lived caches. Most reads go through get or post, which run on the IO
 * dispatcher and treat a missing body as an empty object, so absent fields fall back to defaults.
 * Fp.id is attached to play, me, redeem, upload, UV and invite calls. redeem can switch that
 * identity, and it and submitShot clear the me cache so the next me() refetches. me and siteConfig
 * each reuse a timestamped result for five minutes.
 */
package app.velvalia.video

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inside Api the name BASE resolves to Api's own private property, which shadows this constant.
 */
const val BASE = "https://backend.example"

object Api {
    /**
     * Shared client for ordinary requests. Its 20-second read timeout bounds each JSON fetch,
     * redeem, and the UV and invite reports.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)   // 断连时自动重试
        .build()
    // 上传大图用：更长的写/读超时
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    // JVM system property api.base, when set, replaces the built-in server root
    private val BASE: String get() = System.getProperty("api.base") ?: "https://api.drama.example"

    /**
     * A null or empty value gives "". A value starting with "http" (which covers https) is kept.
     * Anything else is prefixed with BASE, so "/img/a.jpg" becomes BASE + "/img/a.jpg".
     */
    private fun abs(u: String?) = if (u.isNullOrEmpty()) "" else if (u.startsWith("http")) u else BASE + u

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(BASE + path)
            .header("User-Agent", "LgApp/1.0").build()
        // execute blocks, which is why this runs on Dispatchers.IO, and use closes the response.
        // The HTTP status is not checked, so a body that is not JSON makes JSONObject throw to the
        // caller.
        client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

    private suspend fun post(path: String, form: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val fb = FormBody.Builder()
        // Each map entry becomes one form field, in the map's iteration order.
        for ((k, v) in form) fb.add(k, v)
        val req = Request.Builder().url(BASE + path)
            .post(fb.build()).header("User-Agent", "LgApp/1.0").build()
        client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

    /**
     * Accepts a JSON array, or a string such as "[a, 'b'，c]" that is split on ASCII or full-width
     * commas with quotes trimmed, giving [a, b, c]. Any other type, or a parse error, gives an
     * empty list.
     */
    private fun parseTags(v: Any?): List<String> {
        return try {
            val list = when (v) {
                is JSONArray -> (0 until v.length()).map { v.optString(it) }
                is String -> v.trim().removePrefix("[").removeSuffix("]")
                    .split(",", "，").map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
                else -> emptyList()
            }
            // Only the first four tags survive, so six tags yield the first four.
            list.take(4)
        } catch (e: Exception) { emptyList() }
    }

    // 探索流
    suspend fun explore(page: Int, sort: String, theme: String = ""): List<DramaItem> {
        // The page size is fixed at 24. sort and theme are appended only when non-empty and are
        // inserted without URL-encoding. explore(2, "hot") requests page=2&limit=24&sort=hot.
        val data = get("/api/theater/exploreList?page=$page&limit=24" +
            (if (sort.isEmpty()) "" else "&sort=$sort") + (if (theme.isNotEmpty()) "&theme=$theme" else ""))
        // A missing data or list means an empty result, not an error.
        val list = data.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
        // Entries that are not objects are dropped by mapNotNull.
        return (0 until list.length()).mapNotNull { i ->
            val o = list.optJSONObject(i) ?: return@mapNotNull null
            // showNew is also set when today_eps is positive, so a drama with 3 episodes today
            // gets the NEW flag even when show_new is false.
            DramaItem(
                id = o.optInt("video_id"), title = o.optString("title"),
                cover = abs(o.optString("cover")),
                tags = parseTags(o.opt("tags")), playCountText = o.optString("play_count_text"),
                showNew = o.optBoolean("show_new") || o.optInt("today_eps") > 0, todayEps = o.optInt("today_eps", 0),
                statusText = o.optString("serialize_status_text"),
            )
        }
    }

    suspend fun search(wd: String): List<DramaItem> {
        // The keyword is URL-encoded, and only the first page of up to 48 results is requested.
        val data = get("/api/search/result?keyword=${URLEncoder.encode(wd, "UTF-8")}&page=1&limit=48")
        // Falls back to data.items when data.list is absent.
        val list = data.optJSONObject("data")?.optJSONArray("list")
            ?: data.optJSONObject("data")?.optJSONArray("items") ?: return emptyList()
        return (0 until list.length()).mapNotNull { i ->
            val o = list.optJSONObject(i) ?: return@mapNotNull null
            // The title falls back to video_title. showNew is always false for search hits, and
            // todayEps keeps its default of 0.
            DramaItem(
                id = o.optInt("video_id", o.optInt("")), title = o.optString("title", o.optString("video_title")),
                cover = abs(o.optString("cover")),
                tags = parseTags(o.opt("tags")), playCountText = o.optString("play_count_text"),
                showNew = false, statusText = o.optString("serialize_status_text"),
            )
        }
    }

    suspend fun detail(id: Int): DramaDetail {
        // A missing data object still builds a detail, with default fields and the requested id.
        val data = get("/get-detail?id=$id").optJSONObject("data") ?: JSONObject()
        val eps = mutableListOf<Episode>()
        data.optJSONArray("episodes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // sort defaults to the 1-based position and title to that number as text, so a
                // bare third entry becomes Episode(3, "3").
                eps += Episode(o.optInt("sort", i + 1), o.optString("title", "${i + 1}"))
            }
        }
        // Prefers the server's playlet_id and falls back to the requested id.
        return DramaDetail(
            id = data.optInt("playlet_id", id), title = data.optString("video_title"),
            cover = abs(data.optString("cover")),
            desc = data.optString("description"), statusText = data.optString("serialize_status_text"),
            chaseCount = data.optString("chase_count"), tags = parseTags(data.opt("tags")), episodes = eps,
        )
    }

    // 取播放链接：errcode=2 或 error=locked 时抛 LockedException，返回可播url
    suspend fun play(id: Int, ep: Int): String {
        // Sends the identity along with the drama and episode.
        val j = get("/get-play?id=$id&ep=$ep&fp=${Fp.id}")
        // A reply with no errcode counts as -1 and therefore as a failure.
        val code = j.optInt("errcode", -1)
        if (code != 0) {
            if (code == 2 || j.optString("error") == "locked")
                throw LockedException()
            // The message is taken from error, then msg, then a fixed fallback text.
            throw Exception(j.optString("error").ifEmpty { j.optString("msg") }.ifEmpty { "该集暂时无法播放" })
        }
        val url = j.optJSONObject("data")?.optString("video_url") ?: ""
        if (url.isEmpty()) throw Exception("这一集暂时取不到播放地址，稍后再试")
        // Relative video URLs are made absolute before returning.
        return abs(url)
    }
    /**
     * Thrown by play for a locked episode, so callers can catch it apart from other failures.
     */
    class LockedException : Exception("locked")

    // /api/me：当前身份会员信息+任务记录，本地缓存5分钟；meRefresh 清缓存强刷
    @Volatile private var meCache: Pair<Long, Me>? = null
    suspend fun me(): Me {
        val c = meCache
        // A cached value younger than 300,000 ms is returned. One cached at time t is still used
        // at t + 299,999.
        if (c != null && System.currentTimeMillis() - c.first < 5 * 60 * 1000) return c.second
        return meFresh()
    }
    /**
     * Clearing first means a failed fetch leaves no stale value behind.
     */
    suspend fun meRefresh(): Me { meCache = null; return meFresh() }
    private suspend fun meFresh(): Me {
        // A missing data object still produces a Me built from defaults, and that result is
        // cached.
        val d = get("/api/me?fp=${Fp.id}").optJSONObject("data") ?: JSONObject()
        val tasks = mutableListOf<TaskRecord>()
        d.optJSONArray("tasks")?.let { a ->
            for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue
                tasks.add(TaskRecord(o.optString("status"), o.optLong("ts"), o.optString("title", ""))) }
        }
        // The expiry is read from vipExpire, then vip_expire, then vip, else 0. The invite count
        // is read from inviteCount, then invite_count. The result is cached with the current time.
        return Me(
            d.optLong("vipExpire", d.optLong("vip_expire", d.optLong("vip", 0))),
            d.optInt("inviteCount", d.optInt("invite_count", 0)),
            d.optInt("invite_paid", 0), d.optString("vipCode"), d.optString("inviteCode"), tasks, d.optInt("pending", 0),
        ).also { meCache = System.currentTimeMillis() to it }
    }

    suspend fun redeem(code: String): String {
        // Sent as a form post holding the identity and the code.
        val j = post("/api/vip/redeem", mapOf("fp" to Fp.id, "code" to code))
        // Counts as success if errcode is 0 or ok is true.
        val ok = j.optInt("errcode", -1) == 0 || j.optBoolean("ok", false)
        // The message comes from msg, then error, then data.msg. It may be empty, so a failure can
        // throw with an empty message.
        val rawMsg = j.optString("msg").ifEmpty { j.optString("error") }.ifEmpty { j.optJSONObject("data")?.optString("msg") ?: "" }
        if (!ok) throw Exception(rawMsg)
        // 返回数据里带身份id时：与当前身份不同则恢复该身份
        val data = j.optJSONObject("data")
        // data.fp names the identity the redeemed code belongs to.
        val vipId = data?.optString("fp") ?: ""
        if (vipId.isNotBlank()) {
            val isSelf = vipId == Fp.id
            if (!isSelf) { Fp.restore(vipId); meCache = null }   // 切换到另一身份并清缓存
            val exp = data?.optLong("vipExpire", 0) ?: 0
            // Whole days left, rounded down and never negative. An expiry 2.5 days ahead gives 2,
            // and a past expiry gives 0.
            val days = ((exp - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0)
            // More than 3650 days left gets the permanent-membership text.
            return when {
                isSelf -> "当前就是本账号" + if (days > 0) "，会员剩余 $days 天" else ""
                else -> "身份已恢复！" + when { days > 3650 -> "永久会员已到账"; days > 0 -> "会员剩余 $days 天"; else -> "" }
            }
        }
        // Without data.fp, returns the server's message or the default success text.
        return rawMsg.ifEmpty { "兑换成功" }
    }

    // 站点配置（解锁/活动/任务/公告/关于），本地缓存5分钟
    @Volatile private var cfgCache: Pair<Long, SiteConfig>? = null
    suspend fun siteConfig(): SiteConfig {
        val c = cfgCache
        // Uses the same five-minute window as me.
        if (c != null && System.currentTimeMillis() - c.first < 5 * 60 * 1000) return c.second
        // When data is missing, a blank config is returned without being cached, so the next call
        // tries the network again.
        val data = get("/api/config").optJSONObject("data") ?: return SiteConfig(emptyMap(), false, 0, 0, 0, "", false, 0, emptyList(), emptyList(), emptyList(), emptyList(), false, "", emptyList(), "", "", "")
        val unlock = mutableMapOf<Int, Int>()
        // Keys are parsed as ints and non-numeric keys map to 0, which the next line removes.
        // {"5":2,"x":1} becomes {5=2}.
        data.optJSONObject("unlock")?.let { o -> o.keys().forEach { k -> unlock[k.toIntOrNull() ?: 0] = o.optInt(k) } }
        unlock.remove(0)
        val act = data.optJSONObject("vipAct")
        val task = data.optJSONObject("task")
        val ann = data.optJSONObject("announce")
        // Announcement rows are kept in server order.
        val lines = mutableListOf<String>().also { l -> ann?.optJSONArray("rows")?.let { a -> for (i in 0 until a.length()) l.add(a.optString(i)) } }
        // 域名/联系方式：来自 config.about
        val about = data.optJSONObject("about")
        // Steps whose title and text are both blank are skipped.
        val steps = mutableListOf<TaskStep>().also { l -> task?.optJSONArray("steps")?.let { a -> for (i in 0 until a.length()) { val o=a.optJSONObject(i)?:continue; val s=o.optString("title"); val tx=o.optString("text"); if(s.isNotBlank()||tx.isNotBlank()) l.add(TaskStep(s,tx)) } } }
        // 活动截止时间：按北京时间(GMT+8)解析为时间戳；为空或解析失败返回0
        val vipEnd: Long = try {
            val s = (act?.optString("end") ?: "").replace(Regex(""), "").replace("", "")
            if (s.isBlank()) 0L else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+8") }.parse(s)?.time ?: 0L
        } catch (e: Exception) { 0L }

        // Defaults: per 3, days 10, plus a fallback title. taskOn needs task days above 0 and auto
        // not negative, and a missing auto counts as 0.
        val cfg = SiteConfig(
            unlock = unlock,
            vipActOn = act?.optBoolean("enabled", false) ?: false,
            vipActPer = act?.optInt("per", 3) ?: 3, vipActDays = act?.optInt("days", 10) ?: 10, vipActEnd = vipEnd, vipActTitle = act?.optString("title") ?: "免费领永久会员",
            taskOn = (task?.optInt("auto", 0) ?: 0) >= 0 && (task?.optInt("days", 0) ?: 0) > 0,
            taskDays = task?.optInt("days", 0) ?: 0,
            taskSteps = steps,
            taskTexts = strArr(task, "textsXhs").ifEmpty { strArr(task, "texts") }, taskKws = strArr(task, "kws"), taskImgs = strArr(task, "imgs").map { i ->  // http 地址直用；"/" 开头拼接 BASE；其余按文件名走 /shot-img
                if (i.startsWith("http")) i else if (i.startsWith("/")) BASE + i else "$BASE/shot-img?k=${URLEncoder.encode(i, "UTF-8")}" },
            announceOn = ann?.optBoolean("enabled", false) ?: false,
            announceTitle = ann?.optString("title") ?: "",
            announceRows = lines,
            contact = about?.optString("contact") ?: "",
            foreverDomain = about?.optString("domain") ?: "",
            inviteBase = (data.optString("invite")).trim().trimEnd(*charArrayOf()),
        )
        // Only a fully built config is cached.
        cfgCache = System.currentTimeMillis() to cfg
        return cfg
    }
    /**
     * A null object or missing key gives an empty list, and blank entries are dropped. Because of
     * ifEmpty, textsXhs falls back to texts when it has no non-blank entries.
     */
    private fun strArr(t: JSONObject?, k: String): List<String> {
        val l = mutableListOf<String>(); if (t == null) return l
        val a = t.optJSONArray(k) ?: return l
        for (i in 0 until a.length()) { val s = a.optString(i); if (s.isNotBlank()) l.add(s) }
        return l
    }

    // 广告配置 + 备用域名
    suspend fun config(): Pair<Ad?, String> {
        // Hits the same endpoint as siteConfig but bypasses its cache, so every call goes to the
        // network.
        val data = get("/api/config").optJSONObject("data") ?: return null to ""
        val a = data.optJSONObject("ad")
        val ad = a?.let {
            // aOn and cOn default to true when absent. ad is null when there is no ad object.
            Ad(it.optBoolean("aOn", true), it.optString("aTag"), it.optString("aTitle"),
               it.optString("aSub"), it.optString("aBtn"), it.optString("aUrl"),
               it.optBoolean("cOn", true), it.optString("cTitle"), it.optString("cBtn"), it.optString("cUrl"))
        }
        // The second value is about.domain, or "" when absent.
        return ad to (data.optJSONObject("about")?.optString("domain") ?: "")
    }

    // UV 上报
    fun reportUv() {
        // Runs on the calling thread with no dispatcher switch. On Android's main thread the
        // request throws, and that error is swallowed here.
        try {
            val req = Request.Builder().url("$BASE/api/uv?id=${Fp.id}").build()
            // The response is closed at once and its body ignored.
            client.newCall(req).execute().close()
        } catch (e: Exception) { /* 上报失败无所谓：不影响功能 */ }
    }

    // 提交晒单截图(data:image/...;base64)，走长超时的 uploadClient。成功返回回执文案
    suspend fun submitShot(imgDataUrl: String): String = withContext(Dispatchers.IO) {
        // JSON body carrying the identity and the image data URL.
        val body = JSONObject().apply {
            put("", "")
            put("", ""); put("fp", Fp.id); put("title", ""); put("img", imgDataUrl)
        }
        val req = Request.Builder().url("$BASE/api/shot")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // Uses uploadClient for its longer write and read timeouts on large images.
        val j = uploadClient.newCall(req).execute().use {
            val raw = it.body?.string() ?: ""
            // The body is read before the status check. A non-2xx status throws with the HTTP
            // code.
            if (!it.isSuccessful) throw Exception("上传失败（${it.code}），稍后再试")
            JSONObject(raw)
        }
        // A server-level failure throws with error, or a fixed fallback text.
        if (j.optInt("errcode", -1) != 0) throw Exception(j.optString("error", "").ifEmpty { "提交失败" })
        val data = j.optJSONObject("data")
        meCache = null  // 清 me 缓存，下次拉取最新会员状态
        data?.let {
            // auto == 1 means the membership was granted at once, with days defaulting to 3.
            // Otherwise it waits for review. A missing data object returns "".
            if (it.optInt("auto", 0) == 1) "${it.optInt("days", 3)}天会员已到账！"
            else "提交成功，审核通过后会员自动到账"
        } ?: ""
    }

    // 做任务提交：截图在后台线程拼成一张，再走 submitShot 上传
    suspend fun taskSubmit(imgs: List<Bitmap>): String =
        submitShot(withContext(Dispatchers.Default) { stitchScreenshots(mutableStateOf(imgs)) })

    // 上报邀请来源，失败忽略
    fun inviteHit(inviter: String) {
        try {
            // Pairs this identity with the inviter string.
            val body = JSONObject().apply { put("fp", Fp.id); put("ref", inviter) }
            val req = Request.Builder().url("$BASE/api/invite/hit")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            // Fire-and-forget, with the same threading rule as reportUv.
            client.newCall(req).execute().close()
        } catch (e: Exception) {}
    }
}
