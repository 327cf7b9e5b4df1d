/*
 * Holds one student's identity and task progress; every field after group defaults to empty or
 * zero.
 */
package ma.akila.suivi

internal data class Student(
    val id: String,
    val name: String,
    val group: String,
    val school: String = "",
    val teacher: String = "",
    val category: String = "",
    val tasks: Int = 0,
    val completed: Int = 0,
    val nextTask: String = "",
    val taskDeadline: String = "",
)
