/*
 * Process-wide holder for the cached hot list and the observable search history.
 */
package app.velvalia.video

import androidx.compose.runtime.mutableStateListOf

object SearchCache {
    var hot: List<DramaItem>? = null
    val history = mutableStateListOf<String>()
}
