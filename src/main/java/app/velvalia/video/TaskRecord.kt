/*
 * Value-compared record of a status, a Long timestamp and a title.
 */
package app.velvalia.video

data class TaskRecord(val status:String, val ts:Long, val title:String)
