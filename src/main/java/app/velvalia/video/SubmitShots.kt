/*
 * Stitches the screenshots off the main thread, posts them with one retry, and reports the outcome
 * through the shared states.
 */
package app.velvalia.video

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun submitShots(
  submitting: MutableState<Boolean>,
  msg: MutableState<String>,
  imgs: MutableState<List<Bitmap>>,
  msgOk: MutableState<Boolean>,
  scope: CoroutineScope,
  me: MutableState<Me?>,
) {
  // Raised before any work and lowered after either outcome, so the caller can block a second
  // submit meanwhile.
  submitting.value = true
  msg.value = ""
  try {
    val dataUrl = withContext(Dispatchers.IO) { stitchScreenshots(imgs) }
    var lastError: Exception? = null
    var reply = ""
    // Up to two attempts, with a short pause after the first failure.
    for (i in 1..2) {
      try {
        reply = Api.submitShot(dataUrl)
        lastError = null
        break
      } catch (e: Exception) {
        lastError = e
        if (i == 1) {
          msg.value = "网络抖了一下，自动重试中…"
          delay(800)
        }
      }
    }
    // A failed second attempt is rethrown, so the outer catch shows its message.
    lastError?.let { throw it }
    msg.value = reply
    msgOk.value = true
    imgs.value = emptyList()
    // On success the images are cleared and reload is asked to refresh me.
    scope.reload(me)
  } catch (e: Exception) {
    msg.value = e.message ?: "网络异常，请检查网络后再试"
    msgOk.value = false
  }
  submitting.value = false
}
