/*
 * Builds a click callback that hides the demo by clearing showDemo.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

fun dismissDemo(showDemo: MutableState<Boolean>): () -> Unit = {
  showDemo.value = false
}
