package app.velvalia.video

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 跨满 2 列的 span lambda */
val FullRowSpan: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(2) }
