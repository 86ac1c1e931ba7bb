/*
 * Renders a theme filter chip whose text colour and background show whether it is selected.
 */
package app.velvalia.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A 999.dp corner radius is larger than half the chip's height, so the shape is clamped into a
 * full pill. Selected chips get green at 0.25 alpha; unselected chips use a transparent background
 * with TxtSub text.
 */
fun ThemeChip(sel: Boolean, label: String): @Composable() () -> Unit = {
    Text(
        label,
        color = if (sel) Color.White else TxtSub,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (sel) Green.copy(0.25f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
