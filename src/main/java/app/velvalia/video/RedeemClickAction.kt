/*
 * Click handler that starts a redemption without blocking by launching a coroutine in the given
 * scope and handing all shared state to RedeemCoroutine, which does the work.
 */
package app.velvalia.video

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RedeemClickAction(
    private val scope: CoroutineScope,
    private val code: MutableState<String>,
    private val msg: MutableState<String>,
    private val ctx: Context,
    private val inviteToast: MutableState<Boolean>,
    private val me: MutableState<Me?>,
    private val cfg: MutableState<SiteConfig?>
) : () -> Unit {
    override fun invoke() {
        // The launched block's own scope is passed in, but RedeemCoroutine ignores it and uses
        // scope.
        scope.launch { RedeemCoroutine(code, msg, scope, ctx, inviteToast, me, cfg).invoke(this) }
    }
}
