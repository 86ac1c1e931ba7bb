/*
 * Copies one of two fixed texts to the clipboard based on the current tab, then posts a matching
 * message and closes help.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class CopyFieldAction(
    private val clip: ClipboardManager,
    private val contactText: String,
    private val domainText: String,
    private val tab: MutableState<Int>,
    private val msg: MutableState<String>,
    private val showHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Tab 0 selects the contact text; any other tab value, such as 1, selects the domain text.
        clip.setText(AnnotatedString(if (tab.value == 0) contactText else domainText))
        msg.value = if (tab.value == 0) "联系方式已复制" else "永久网址已复制"
        showHelp.value = false
    }
}
