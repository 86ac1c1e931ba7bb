/*
 * Holds one immutable set of site settings, grouped by name prefix into VIP activity, task,
 * announcement, contact and domain fields.
 */
package app.velvalia.video

/**
 * Every field is required, since no defaults are declared.
 */
data class SiteConfig(
    val unlock: Map<Int,Int>,
    val vipActOn: Boolean, val vipActPer: Int, val vipActDays: Int,
    val vipActEnd: Long, val vipActTitle: String,
    val taskOn: Boolean, val taskDays: Int,
    val taskSteps: List<TaskStep>, val taskTexts: List<String>,
    val taskKws: List<String>, val taskImgs: List<String>,
    val announceOn: Boolean, val announceTitle: String,
    val announceRows: List<String>, val contact: String,
    val foreverDomain: String, val inviteBase: String,
)
