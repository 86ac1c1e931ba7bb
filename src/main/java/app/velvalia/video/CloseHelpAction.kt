/*
 * Callback that hides the help view by setting its shared flag to false.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class CloseHelpAction(private val showHelp: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHelp.value = false
    }
}
