/*
 * One form question with its type, answer options and required flag.
 */
package ma.akila.suivi

data class Question(
    val id: String,
    val text: String,
    /** Question type. */
    val type: String,
    val options: List<String>,
    val required: Boolean
)
