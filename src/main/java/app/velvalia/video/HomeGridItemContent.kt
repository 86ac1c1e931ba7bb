/*
 * Builds the item lambda for the home grid, where each cell shows a DramaCard that opens that
 * drama's detail route. Cells near the end of the list start loading the next page.
 */
package app.velvalia.video

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

@Composable
fun HomeGridItemContent(
    ts: TabState, nav: NavHostController,
    loading: MutableState<Boolean>,
    scope: CoroutineScope, err: MutableState<String?>,
    tab: HomeTab, theme: MutableState<String?>,
    refreshing: MutableState<Boolean>,
): @Composable() (LazyGridItemScope.(Int) -> Unit) {
    return {
            i ->
        DramaCard(ts.items[i]) { nav.navigate("detail/${ts.items[i].id}") }
        // 接近列表末尾时加载下一页
        if (i >= ts.items.size - 6 && !ts.end && !loading.value) LaunchedEffect(Unit) {
            // With 20 items, only cells 14 to 19 reach this point. The effect runs once while the
            // cell stays composed.
            load(ts, scope, loading, err, tab, theme, refreshing, false)
        }
    }
}
