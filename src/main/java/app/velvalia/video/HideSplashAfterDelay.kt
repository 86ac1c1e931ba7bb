/*
 * Suspends for 2200 ms, then sets showSplash to false; if the coroutine is cancelled first, the
 * flag stays unchanged.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideSplashAfterDelay(showSplash: MutableState<Boolean>) { delay(2200); showSplash.value = false }
