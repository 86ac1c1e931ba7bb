/*
 * Supplies ready-made composable lambdas for player controls, an icon and text labels, that
 * callers hand to slot parameters. Each is an object property, so it is built once and reused by
 * every caller.
 */
package app.velvalia.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object PlayerScreenSlots {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and contentDescription lets
     * accessibility services announce the icon.
     */
    internal val backIcon: @Composable () -> Unit = { ->
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
    }


    /**
     * The padding sits inside the lambda, so the label keeps its spacing wherever it is placed.
     */
    internal val episodesLabel: @Composable () -> Unit = { ->
        Text(text = "选集", color = Color.White, style = MaterialTheme.typography.bodyMedium, modifier =
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }


    internal val retryLabel: @Composable RowScope.() -> Unit = { ->
        Text("重试", color = Color.White)
    }


    internal val backLabel: @Composable RowScope.() -> Unit = { ->
        Text("返回", color = Color.White)
    }

}
