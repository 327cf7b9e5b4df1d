/*
 * Closed set of screens to move between; Assessments and Form carry the Student and AssessmentInfo
 * they show.
 */
package ma.akila.suivi

internal sealed interface Screen {
    data object Login : Screen; data object Code : Screen; data object Students : Screen
    data object Updates : Screen
    data class Assessments(val student: Student) : Screen
    data class Form(val student: Student, val assessment: AssessmentInfo) : Screen
    data object Tasks : Screen
}
