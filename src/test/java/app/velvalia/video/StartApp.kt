package app.velvalia.video

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test: the launcher behind stubs/start (kept out of `mvn test`). Starts MainActivity against the
 *  backend at api.base, waits past the splash for the home feed and prints the texts on the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("invite")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("invite", it) }
        ActivityScenario.launch<MainActivity>(intent)
        rule.waitUntil(30_000) { rule.onAllNodesWithText("在追", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("---- 屏幕上的文字 ----")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString(" ")) } }
        println("fp=${Fp.id} inviteBy=${Fp.inviteBy}")
    }
}
