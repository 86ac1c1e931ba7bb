/*
 * Drama data assembled by Api.detail, with the cover already absolute and tags capped at four.
 */
package app.velvalia.video

data class DramaDetail(
    val id: Int,
    val title: String,
    val cover: String,
    val desc: String,
    val statusText: String,
    val chaseCount: String,
    val tags: List<String>,
    val episodes: List<Episode>
)
