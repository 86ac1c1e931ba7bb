/*
 * A callable that copies the given link to the clipboard, then sets the shared message state to a
 * copied notice.
 */
package app.velvalia.video

import androidx.compose.ui.text.AnnotatedString

class CopyLinkAction(private val clip: androidx.compose.ui.platform.ClipboardManager, private val link: String, private val msgState: androidx.compose.runtime.MutableState<String>) : () -> Unit {
    override fun invoke() { clip.setText(AnnotatedString(link)); msgState.value = "邀请链接已复制" }
}
