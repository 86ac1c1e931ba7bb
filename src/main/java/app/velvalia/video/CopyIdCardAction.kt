/*
 * Copies the user's vipCode to the clipboard and posts a notice, then hides the ID card view in
 * every case.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class CopyIdCardAction(
    private val me: Me?,
    private val clip: ClipboardManager,
    private val msg: MutableState<String>,
    private val showIdCard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null user, a null code or a blank code skips both the copy and the notice.
        me?.vipCode?.ifBlank { null }?.let {
            clip.setText(AnnotatedString(it))
            msg.value = "身份码已复制，存好别丢"
        }
        showIdCard.value = false
    }
}
