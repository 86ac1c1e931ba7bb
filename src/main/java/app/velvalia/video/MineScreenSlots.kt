/*
 * Provides fixed composable lambdas, each emitting one styled Text, for callers to pass as slot
 * content. Because they are properties of an object, each lambda is created once and shared by
 * every caller, so none of them is rebuilt on recomposition.
 */
package app.velvalia.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object MineScreenSlots {
    internal val helpCopyLabel: @Composable RowScope.() -> Unit = { ->
        Text(text = "复制", color = MGreen, fontWeight = FontWeight.Bold)
    }


    internal val closeLabel: @Composable RowScope.() -> Unit = { ->
        Text(text = "关闭", color = MSub)
    }


    internal val helpTitle: @Composable () -> Unit = { ->
        Text(text = "帮助中心", color = Color.White)
    }


    /**
     * Unlike the RowScope lambdas, this one has no receiver, so it fits only slots typed () ->
     * Unit.
     */
    internal val codePlaceholder: @Composable () -> Unit = { Text("输入兑换码 / 身份码", color = MSub) }

    internal val redeemLabel: @Composable RowScope.() -> Unit = { Text("兑换", color = Color.White, fontWeight = FontWeight.Bold) }

    internal val idCardCopyLabel: @Composable RowScope.() -> Unit = { ->
        Text(text = "复制身份码", color = MGreen, fontWeight = FontWeight.Bold)
    }


    internal val idCardTitle: @Composable () -> Unit = { ->
        Text(text = "我的身份码", color = Color.White)
    }

}
