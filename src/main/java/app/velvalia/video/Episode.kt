/*
 * Api.detail defaults sort to the 1-based position and title to that number.
 */
package app.velvalia.video

data class Episode(val sort: Int, val title: String)
