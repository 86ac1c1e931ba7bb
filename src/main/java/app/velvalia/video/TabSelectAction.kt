/*
 * Callback bound to one tab index; invoking it makes that tab the current one.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class TabSelectAction(private val tab: MutableState<Int>, private val index: Int) : () -> Unit {
    override fun invoke() {
        tab.value = index
    }
}
