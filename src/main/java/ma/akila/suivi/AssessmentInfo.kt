/*
 * One assessment's listing entry; review state and note default to none.
 */
package ma.akila.suivi

data class AssessmentInfo(
    val id: String,
    val title: String,
    val end: String,
    val answered: Boolean,
    val reviewed: Boolean = false,
    val adminNote: String = ""
)
