/*
 * Builds a click callback that dismisses the announcement by nulling its state.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

fun ClearAnnounceAction(announce: MutableState<Pair<String, List<String>>?>): () -> Unit =
    { announce.value = null }
