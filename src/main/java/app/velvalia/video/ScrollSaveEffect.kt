/*
 * Copies the grid's first visible item index and its pixel scroll offset into the TabState when
 * the effect is disposed.
 */
package app.velvalia.video

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 离开时把网格滚动位置存回 TabState */
fun DisposableEffectScope.saveScrollOnDispose(ts: TabState, gridState: LazyGridState): DisposableEffectResult =
    onDispose {
        ts.scrollIndex = gridState.firstVisibleItemIndex
        // The offset is measured from that item's start.
        ts.scrollOffset = gridState.firstVisibleItemScrollOffset
    }
