/*
 * Decodes picked images on the IO dispatcher, then stores them in imgs.
 */
package app.velvalia.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickAndLoadImages(uris: List<Uri>, ctx: Context, imgs: MutableState<List<Bitmap>>) {
  val loaded = withContext(Dispatchers.IO) { loadPickedBitmaps(uris, ctx) }
  // An empty result, such as every decode failing, keeps the previous selection.
  if (loaded.isNotEmpty()) imgs.value = loaded
}
