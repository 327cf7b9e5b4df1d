/*
 * One update record, with its event and due times kept as plain strings and read as a flag.
 */
package ma.akila.suivi

internal data class UpdateInfo(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val eventAt: String,
    val location: String,
    val dueAt: String,
    val read: Boolean,
)
