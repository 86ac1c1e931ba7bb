package app.velvalia.video

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun splashThenHome() {
        start()
        waitText("剧1")
        rule.onNodeWithText("剧2").assertIsDisplayed()
        waitRequest("/api/uv")
        waitRequest("/api/me")
    }
}
