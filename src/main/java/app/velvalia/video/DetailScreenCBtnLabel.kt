/*
 * Renders the ad's cBtn text as a small white label with padding. The !! throws when the state
 * holds null, so this may only be composed while an Ad is present.
 */
package app.velvalia.video

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DetailScreenCBtnLabel(adState: MutableState<Ad?>) {
    Text(
        adState.value!!.cBtn,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
