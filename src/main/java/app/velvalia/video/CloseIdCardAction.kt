/*
 * Callback that hides the ID card view by clearing its shared flag.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class CloseIdCardAction(private val showIdCard: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showIdCard.value = false
    }
}
