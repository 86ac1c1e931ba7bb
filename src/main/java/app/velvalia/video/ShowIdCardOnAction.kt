/*
 * Callback that shows the ID card view by setting its flag to true.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class ShowIdCardOnAction(private val showIdCard: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showIdCard.value = true
    }
}
