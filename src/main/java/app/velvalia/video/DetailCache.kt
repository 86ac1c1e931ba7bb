/*
 * Process-wide map from Int id to DramaDetail, with no locking or size limit.
 */
package app.velvalia.video

// ===== 详情缓存（极简内存）=====
object DetailCache {
    val map = mutableMapOf<Int, DramaDetail>()
}
