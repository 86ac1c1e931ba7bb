/*
 * Shrinks screenshots to a common scale, stacks them on one canvas and encodes the result as a
 * compressed JPEG data URL.
 */
package app.velvalia.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream

// Stacks the screenshots vertically into one strip 540 px wide and returns it as a JPEG data URL.
fun stitchScreenshots(imgs: MutableState<List<Bitmap>>): String {
  val targetWidth = 540
  val maxWidth = imgs.value.maxOf { it.width }
  // Widths 1080 and 720 give scale 0.5, so they become 540 and 360 wide; an empty list throws from
  // maxOf.
  val scale = if (maxWidth > targetWidth) targetWidth / maxWidth.toFloat() else 1f
  val resized = imgs.value.map {
    if (scale < 1f) {
      Bitmap.createScaledBitmap(it, it.width * targetWidth / maxWidth, (it.height * scale).toInt(), true)
    } else {
      it
    }
  }
  val height = resized.sumOf { it.height }
  // Images narrower than 540 leave the canvas to their right blank.
  val output = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(output)
  var yOffset = 0
  resized.forEach { bitmap ->
    canvas.drawBitmap(bitmap, 0f, yOffset.toFloat(), null)
    yOffset += bitmap.height
  }
  val baos = ByteArrayOutputStream()
  // Quality 48 of 100 keeps the data URL small.
  output.compress(Bitmap.CompressFormat.JPEG, 48, baos)
  return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}
