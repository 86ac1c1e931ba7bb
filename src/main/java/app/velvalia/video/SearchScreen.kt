/*
 * Searches dramas by keyword and shows one of five states: a spinner, an error, a ranked hot list
 * before any search, an empty notice, or a two-column result grid. SearchCache holds the hot list
 * and the search history outside the composable, so both outlast this screen. The hot list is
 * fetched only while the cache is empty. search is the only way a query starts: the keyboard
 * search action, the 搜索 button and each history chip all call it.
 */
package app.velvalia.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * SBg is the page background. SCard fills the field, the history chips and the cards.
 */
private val SBg = Color(0xFF0E1712)
private val SCard = Color(0xFF16241B)

/* 搜索页：关键词搜剧；搜索历史可点再搜；没搜时显示热门 */
@Composable
fun SearchScreen(nav: NavHostController) {
    var kw by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<DramaItem>?>(null) }   // null=还没搜
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // hot starts from the cache, so a revisit shows the list at once without waiting for the
    // effect.
    var hot by remember { mutableStateOf(SearchCache.hot ?: emptyList()) }
    val scope = rememberCoroutineScope()

    /* 热门：每个进程只拉一次（热播第 1 页） */
    LaunchedEffect(Unit) {
        // The cache is written only on success. A failure leaves hot empty and the cache null, so
        // the next entry tries again.
        if (SearchCache.hot == null) try { hot = Api.explore(1, "").also { SearchCache.hot = it } } catch (e: Exception) {}
    }

    fun search(word: String) {
        // Blank or whitespace-only input returns before any state changes. kw is set to the
        // trimmed word, so tapping a chip also fills the field.
        val w = word.trim()
        if (w.isEmpty()) return
        kw = w
        // 历史：最新在前，不重复，最多 10 条
        SearchCache.history.remove(w); SearchCache.history.add(0, w)
        if (SearchCache.history.size > 10) SearchCache.history.removeRange(10, SearchCache.history.size)
        // results is not cleared here. The spinner hides the old grid because loading is checked
        // first below.
        loading = true; err = ""
        scope.launch {
            // On failure, results keeps its previous value, but err outranks it in the when below.
            // loading is reset on both paths because it comes after the try.
            try { results = Api.search(w) } catch (e: Exception) { err = "搜索失败，请重试" }
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(SBg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the field to blank sets results back to null. That brings back the hot list
            // unless loading is true or err is non-empty.
            OutlinedTextField(
                value = kw, onValueChange = { kw = it; if (it.isBlank()) results = null },
                modifier = Modifier.weight(1f), singleLine = true, shape = RoundedCornerShape(999.dp),
                placeholder = { Text("搜索剧名", color = TxtSub, fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = TxtSub) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search(kw) }),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = SCard, unfocusedContainerColor = SCard,
                    focusedBorderColor = Green, unfocusedBorderColor = SCard, focusedTextColor = Color.White, unfocusedTextColor = Color.White),
            )
            Spacer(Modifier.width(10.dp))
            Text("搜索", Modifier.clickable { search(kw) }, color = Green, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // 搜索历史：点一下再搜
        if (SearchCache.history.isNotEmpty()) {
            // The chip row scrolls sideways, so all of the up to 10 kept entries fit.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchCache.history.forEach { h ->
                    Text(h, Modifier.clip(RoundedCornerShape(999.dp)).background(SCard).clickable { search(h) }
                        .padding(horizontal = 12.dp, vertical = 5.dp), color = TxtSub, fontSize = 12.sp)
                }
            }
        }
        val list = results
        when {
            // The branch order sets the priority: loading, then error, then no search yet, then
            // empty results, then the grid.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Green) }
            err.isNotEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(err, color = TxtSub) }
            list == null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
                if (hot.isNotEmpty()) Text("热门短剧", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The rank is the 1-based index. The first three (i < 3) are drawn in Green.
                hot.forEachIndexed { i, d ->
                    Row(Modifier.fillMaxWidth().clickable { nav.navigate("detail/${d.id}") }.padding(vertical = 8.dp)) {
                        Text("${i + 1}", Modifier.width(24.dp), color = if (i < 3) Green else TxtSub, fontWeight = FontWeight.Bold)
                        Text(d.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("没有找到相关短剧", color = TxtSub) }
            else -> LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Grid cards and hot rows both navigate to detail/ followed by the drama id.
                items(list) { d -> DramaCard(d) { nav.navigate("detail/${d.id}") } }
            }
        }
    }
}
