/*
 * Api.config builds this from the server's ad object. The a-prefixed and c-prefixed fields form
 * two separate groups, each with its own on flag.
 */
package app.velvalia.video

data class Ad(
    val aOn: Boolean, val aTag: String, val aTitle: String, val aSub: String,
    val aBtn: String, val aUrl: String,
    val cOn: Boolean, val cTitle: String, val cBtn: String, val cUrl: String
)
