/*
 * Writes a QR bitmap as a PNG into the Pictures/VelvaLia media folder through MediaStore and
 * reports the result as a message. saveQrToGallery writes its message into a Compose state.
 * saveQrImage wraps it for callers that want a callback: it passes a throwaway state and forwards
 * only a non-empty message.
 */
package app.velvalia.video

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore

suspend fun saveQrToGallery(bitmap: Bitmap?, context: Context, msgState: androidx.compose.runtime.MutableState<String>) {
    // A null bitmap returns without setting any message.
    if (bitmap == null) return
    try {
        val cv = ContentValues().apply {
            // The timestamp in the file name keeps each saved image's name distinct.
            put(MediaStore.Images.Media.DISPLAY_NAME, "velvalia_invite_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/VelvaLia")
        }
        // If MediaStore returns no URI, the function returns without a message.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return
        context.contentResolver.openOutputStream(uri)?.use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        msgState.value = "二维码已存到相册"
    } catch (_: Exception) {
        msgState.value = "保存失败"
    }
}

/** 邀请页「保存图片」：走 saveQrToGallery，把结果提示交给 onMsg */
suspend fun saveQrImage(bitmap: Bitmap?, context: Context, onMsg: (String) -> Unit) {
    val msg = androidx.compose.runtime.mutableStateOf("")
    saveQrToGallery(bitmap, context, msg)
    // An empty message means the bitmap was null or the insert returned nothing, so onMsg is not
    // called.
    if (msg.value.isNotEmpty()) onMsg(msg.value)
}
