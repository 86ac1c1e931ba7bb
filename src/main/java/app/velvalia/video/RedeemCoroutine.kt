/*
 * Runs one redemption: it sends the trimmed code to Api.redeem, shows the reply, clears the input,
 * waits, refreshes the user and then calls load. Any exception ends the sequence and shows its
 * message or a fallback text.
 */
package app.velvalia.video

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RedeemCoroutine(
    private val code: MutableState<String>,
    private val msg: MutableState<String>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val inviteToast: MutableState<Boolean>,
    private val me: MutableState<Me?>,
    private val cfg: MutableState<SiteConfig?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            val r = Api.redeem(code.value.trim())
            msg.value = r
            // The input is cleared only after redeem succeeds, so a rejected code stays editable.
            code.value = ""
            delay(600)
            Api.meRefresh()
            load(scope, ctx, inviteToast, me, cfg)
        } catch (e: Exception) {
            // A failure in meRefresh also lands here after the input was already cleared.
            msg.value = e.message ?: "兑换失败"
        }
    }
}
