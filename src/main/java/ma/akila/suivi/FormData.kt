/*
 * Holds a form's title, end value and ordered question list.
 */
package ma.akila.suivi

data class FormData(val title: String, val end: String, val questions: List<Question>)
