/*
 * Keeps one tab's loaded items, paging flags and saved scroll position.
 */
package app.velvalia.video

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class TabState {
    /**
     * Compose tracks changes to this list.
     */
    val items: SnapshotStateList<DramaItem> = mutableStateListOf<DramaItem>()
    var page = 1; var end = false; var loaded = false
    var scrollIndex = 0; var scrollOffset = 0
}
