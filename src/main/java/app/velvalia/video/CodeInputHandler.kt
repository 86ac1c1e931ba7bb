/*
 * Text-change callback that writes each new input string straight into the shared code state.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class CodeInputHandler(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it
    }
}
