/*
 * Renders a tab's text label, highlighted when its index matches the selected one.
 */
package app.velvalia.video

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * tabIdx is read inside the lambda, so the label recomposes when the selection changes. The
 * selected tab is white and bold; others use TxtSub at normal weight.
 */
fun TabLabel(tab: HomeTab, index: Int, tabIdx: MutableIntState): @Composable() () -> Unit = {
    Text(
        tab.label,
        color = if (tabIdx.intValue == index) Color.White else TxtSub,
        fontSize = 15.sp,
        fontWeight = if (tabIdx.intValue == index) FontWeight.Bold else FontWeight.Normal
    )
}
