/*
 * Holds the account snapshot; isVip compares vipExpire to the current time in milliseconds on
 * every read.
 */
package app.velvalia.video

// —— 数据类 —— //

data class Me(val vipExpire: Long, val inviteCount: Int, val invitePaid: Int, val vipCode: String, val inviteCode: String, val tasks: List<TaskRecord>, val pending: Int) {
    val isVip: Boolean get() = vipExpire > System.currentTimeMillis()
}
