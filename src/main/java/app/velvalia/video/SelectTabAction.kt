/*
 * Builds a callback that makes the given index the selected tab.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableIntState

fun SelectTabAction(index: Int, tabIdx: MutableIntState): () -> Unit = { tabIdx.intValue = index }
