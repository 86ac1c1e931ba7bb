/*
 * Callback that flips the redeem flag, so repeated calls alternate between show and hide.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

class ToggleRedeemAction(private val showRedeem: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRedeem.value = !showRedeem.value
    }
}
