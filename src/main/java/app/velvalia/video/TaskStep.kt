/*
 * Pairs a step's title with its text as an immutable value.
 */
package app.velvalia.video

data class TaskStep(
  val title: String,
  val text: String,
)
