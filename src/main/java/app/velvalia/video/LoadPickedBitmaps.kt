package app.velvalia.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

// Decodes at most three picked images, scaling any wider than 720 px down to 720 px wide.
fun loadPickedBitmaps(uris: List<Uri>, ctx: Context): List<Bitmap> = uris.take(3).mapNotNull { uri ->
  try {
    // Unreadable or undecodable entries are dropped, so fewer than three may return.
    ctx.contentResolver.openInputStream(uri)?.use { stream ->
      BitmapFactory.decodeStream(stream)?.let {
        // Keeps aspect ratio: 1440x3200 becomes 720x1600.
        if (it.width > 720) Bitmap.createScaledBitmap(it, 720, it.height * 720 / it.width, true) else it
      }
    }
  } catch (_: Exception) {
    null
  }
}
