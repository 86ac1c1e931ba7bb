/*
 * Covers the task page: openTask opens the 做任务 tab, and tests set config.task and me's pending
 * count and task records before start. One test checks days, records and the jump to another app
 * with a copied text. The other answers the activity's image picker through Robolectric with real
 * PNG files, then decodes the stitched JPEG that /api/shot receives.
 */
package app.velvalia.video

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/** Issue 9: task page (days, pending tag, records), 小红书 jump, three picked shots → one stitched upload, demo dialog. */
class TaskTest : AppTest() {
    private lateinit var s: ActivityScenario<MainActivity>
    private fun openTask() { s = start(); click("做任务"); waitText("去小红书发 3 条评论") }
    private fun tap(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Matched by substring, so extra text on the button still matches.
     */
    private fun submit() = rule.onNode(hasText("提 交", substring = true)).performScrollTo()

    @Test fun pageShowsConfigAndRecordsAndJumpsToXhs() {
        config.getJSONObject("task").put("days", 5).put("textsXhs", JSONArray(listOf("文案甲", "文案乙"))).put("kws", JSONArray(listOf("短剧", "甜宠")))
        // Seconds since the epoch; the records are expected at ts × 1000 ms in MM-dd HH:mm.
        val ts = listOf(1_700_000_000L, 1_700_100_000L, 1_700_200_000L)
        // One record per status, ok, pending and reject, in that order of ts.
        me.put("pending", 1).put("tasks", JSONArray(listOf("ok", "pending", "reject").zip(ts) { st, t -> JSONObject().put("status", st).put("ts", t) }))
        openTask()
        waitText("+5 天会员"); waitText("未通过，修改后再交")
        rule.onAllNodesWithText("审核中").assertCountEquals(2)   // the pending tag and the pending record
        rule.onNodeWithText("+5天会员已到账").assertExists()
        ts.forEach { rule.onNodeWithText(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it * 1000))).assertExists() }

        click("小红书")
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Either text from textsXhs is accepted; the assertion message shows the actual clip.
        assertTrue(clip, clip in listOf("文案甲", "文案乙"))
        startedIntent()!!.let {
            // An explicit package with a search deep link whose keyword is one of kws.
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("com.xingin.xhs", it.`package`)
            assertEquals("xhsdiscover://search_result", it.data.toString().substringBefore('?'))
            assertTrue(it.data!!.getQueryParameter("keyword") in listOf("短剧", "甜宠"))
        }

        tap("不会截？点这里查看示例图"); waitText("截图示例")
        click("知道了"); rule.onAllNodesWithText("截图示例", substring = true).assertCountEquals(0)
    }

    @Test fun threeShotsEnableOneStitchedUploadAndErrorsShow() {
        var fail = true
        // While fail is true each upload gets errcode 1 with 图片不清晰.
        routes["/api/shot"] = { if (fail) """{"errcode":1,"error":"图片不清晰"}""" else ok(JSONObject()) }
        openTask()
        val dir = Files.createTempDirectory("shots").toFile()
        // One wide black shot and two narrow white ones: the strip scales all three by the same factor.
        val uris = listOf(720, 300, 300).mapIndexed { i, w -> File(dir, "$i.png").also { f ->
            ImageIO.write(BufferedImage(w, 100, BufferedImage.TYPE_INT_RGB).apply { if (i > 0) setRGB(0, 0, w, 100, IntArray(w * 100) { -1 }, 0, w) }, "png", f) } }
            .map(Uri::fromFile)
        // Taps the picker entry, then answers the intent the activity started for a result with
        // RESULT_OK and the uris as ClipData, the way a multi-select pick returns them.
        fun pick(from: String, picked: List<Uri>) {
            tap(from)
            s.onActivity { a -> val sa = shadowOf(a)
                // The first uri seeds the ClipData and the rest are added as items.
                val clipData = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { this.clipData = clipData }) }
        }
        submit().assertIsNotEnabled()
        // Two of the three shots leave one missing, and submit stays disabled.
        pick("点击此处 选择截图（可多选）", uris.take(2)); waitText("还差 1 张")
        submit().assertIsNotEnabled()
        pick("+", uris); waitText("可以提交了")
        submit().assertIsEnabled().performClick()
        // A failed upload shows the server's error text and is sent once.
        waitText("图片不清晰"); assertEquals(1, paths("/api/shot").size)
        fail = false
        submit().performClick(); waitText("已提交，等待审核")
        // One request per submit, each carrying one image.
        assertEquals(2, paths("/api/shot").size)
        val body = JSONObject(paths("/api/shot").last().body.readUtf8())
        assertEquals(Fp.id, body.getString("fp"))
        assertTrue(body.getString("img").startsWith("data:image/jpeg;base64,"))
        val strip = ImageIO.read(Base64.getDecoder().decode(body.getString("img").substringAfter(",")).inputStream())
        // The 720-wide shot sets the strip width 540, a factor of 0.75, so each 100-high shot
        // becomes 75 high and the three rows total 225. y = 110 then lies in the second row (75 to
        // 150), where a low byte above 200 counts as white in the JPEG.
        assertEquals(listOf(540, 225), listOf(strip.width, strip.height))
        // A narrow shot keeps its shape (225 px wide), so its row is white on the left only.
        assertEquals(listOf(true, false), listOf(100, 400).map { x -> strip.getRGB(x, 110) and 0xFF > 200 })
    }
}
