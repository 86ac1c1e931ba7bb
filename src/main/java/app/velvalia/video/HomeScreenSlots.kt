/*
 * Holds prebuilt composable lambdas that are passed as slot content to Material 3 badges, tab
 * rows, grid items and rows. Each is a stored value, so callers reuse the same lambda instance
 * instead of building a new one at each call site. Receiver types such as RowScope and
 * LazyGridItemScope limit where a slot can be invoked.
 */
package app.velvalia.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object HomeScreenSlots {
    /**
     * Shows fixed count text in white at 8 sp on a red badge; no data feeds it.
     */
    internal val countBadge: @Composable () -> Unit = {
        Badge(containerColor = Color.Red) {
            Text(
                text = "2",
                color = Color.White,
                fontSize = 8.sp,
            )
        }
    }

    /**
     * The Unspecified tint applies no color filter, so the vector keeps its own colors instead of
     * taking the content color.
     */
    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = null,
            tint = Color.Unspecified,
        )
    }

    /**
     * The tab positions are ignored, so placement comes only from where the caller lays this out;
     * 34 dp of padding on each side narrows the 2 dp bar.
     */
    internal val tabIndicator: @Composable (List<TabPosition>) -> Unit = { _ ->
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier
                .height(2.dp)
                .padding(horizontal = 34.dp),
        )
    }

    /**
     * Draws a drawable resource at 18 dp with no tint and no content description.
     */
    internal val liveIcon: @Composable () -> Unit = {
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_live_red),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The LazyGridItemScope receiver means this can only run as a grid item's content; the badge
     * is moved 8 dp left of its default BadgedBox position.
     */
    internal val theaterIconWithBadge: @Composable LazyGridItemScope.() -> Unit = {
        BadgedBox(
            badge = {
                Badge(modifier = Modifier.offset(x = (-8).dp)) {
                    Text(
                        text = "1",
                        fontSize = 8.sp,
                    )
                }
            },
        ) {
            Icon(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_theater),
                contentDescription = null,
                tint = Color.Unspecified,
            )
        }
    }

    /**
     * Two icons separated by a 1 dp by 24 dp divider; its color comes from the theme's
     * outlineVariant, so it follows the active color scheme.
     */
    internal val sendAndMoreActions: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
        )
        VerticalDivider(
            modifier = Modifier.width(1.dp).height(24.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = null,
        )
    }
}
