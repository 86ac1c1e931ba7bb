/*
 * Builds a callback that sets the selected theme to the given key.
 */
package app.velvalia.video

import androidx.compose.runtime.MutableState

fun SelectThemeAction(k: String, theme: MutableState<String?>): () -> Unit = { theme.value = k }
