/*
 * Stores composable slot lambdas for a back icon and two row-scoped button labels. They are kept
 * as values so each call site reuses one instance.
 */
package app.velvalia.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object InviteScreenSlots {
    /**
     * The tint is fixed to white whatever the theme.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = Color.White,
        )
    }

    /**
     * Bold label with no color set, so it takes the enclosing content color; the RowScope receiver
     * fits a button's content slot.
     */
    internal val sendToWechatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "发给微信好友",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same size as the other label, but white and not bold.
     */
    internal val saveQrLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存二维码",
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}
