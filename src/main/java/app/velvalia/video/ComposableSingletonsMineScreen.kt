package app.velvalia.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda is stored once in this object, so every use shares the same instance and
 * recomposition never allocates a new one.
 */
object ComposableSingletonsMineScreen {
    /**
     * The RowScope receiver fits row-scoped content slots such as Button's.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = { ->
        Text(text = "复制", color = MGreen, fontWeight = FontWeight.Bold)
    }


    internal val lambda_4: @Composable RowScope.() -> Unit = { ->
        Text(text = "关闭", color = MSub)
    }


    internal val lambda_5: @Composable () -> Unit = { ->
        Text(text = "帮助中心", color = Color.White)
    }


    internal val lambda_1: @Composable () -> Unit = mineScreenLambda1()

    internal val lambda_2: @Composable RowScope.() -> Unit = mineScreenLambda2()

    internal val lambda_6: @Composable RowScope.() -> Unit = { ->
        Text(text = "复制身份码", color = MGreen, fontWeight = FontWeight.Bold)
    }


    internal val lambda_7: @Composable RowScope.() -> Unit = { ->
        Text(text = "关闭", color = MSub)
    }


    internal val lambda_8: @Composable () -> Unit = { ->
        Text(text = "我的身份码", color = Color.White)
    }

}
