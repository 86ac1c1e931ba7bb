/*
 * Callback that shows the help view by setting its shared flag to true.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class OpenHelpAction(private val showHelp: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHelp.value = true
    }
}
