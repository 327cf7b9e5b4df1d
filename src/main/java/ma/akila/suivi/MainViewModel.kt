/*
 * Runs the app's screen flow from one view model. Each user action goes through run, which calls
 * the backend via Api, turns the JSON reply into lists or form data, and then switches screen. UI
 * state is held in Compose mutable state with private setters, so the UI reads it but changes it
 * only through these methods. Session keeps the token, email and parent name between calls.
 */
package ma.akila.suivi

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val session = Session(app)

    var screen by mutableStateOf<Screen>(Screen.Login)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var info by mutableStateOf<String?>(null)
        private set
    /**
     * Publicly settable so the login field can bind to it directly; it starts from the email saved
     * in the session.
     */
    var email by mutableStateOf(session.email.orEmpty())
    var students by mutableStateOf<List<Student>>(emptyList())
        private set
    var assessments by mutableStateOf<List<AssessmentInfo>>(emptyList())
        private set
    var updates by mutableStateOf<List<UpdateInfo>>(emptyList())
        private set
    var unreadUpdates by mutableStateOf(0)
        private set
    var form by mutableStateOf<FormData?>(null)
        private set

    /**
     * Uses the email when the stored name is null or blank, and an empty string when both are
     * null.
     */
    val parentName get() = session.parentName?.takeIf { it.isNotBlank() } ?: session.email.orEmpty()

    /**
     * True on every screen except the email and code entry screens.
     */
    val loggedIn get() = screen !is Screen.Login && screen !is Screen.Code

    init {
        // A saved token either resumes by loading students or, when session.expired() is true, is
        // cleared and an error is shown. With no token the screen stays at Login.
        if (session.token != null) {
            if (session.expired()) {
                session.clear()
                error = "انتهت الجلسة بعد ساعة دون نشاط. سجّل الدخول من جديد."
            } else run { fetchStudents() }
        }
    }

    /**
     * Wraps each network action. It clears error and info and raises loading, and calls
     * session.touch() only when the block returns normally. The finally clause lowers loading
     * whether the block succeeds or fails.
     */
    private fun run(block: suspend () -> Unit) = viewModelScope.launch {
        loading = true; error = null; info = null
        try { block(); session.touch() } catch (e: ApiException) {
            // These two codes also drop the session and return to Login. Any other ApiException
            // only shows its message on the current screen.
            if (e.code == "SESSION_EXPIRED" || e.code == "ACCOUNT_DISABLED") {
                session.clear(); screen = Screen.Login
            }
            error = e.message
        } finally { loading = false }
    }

    /**
     * Maps each element of the array, in order, to a T; an empty array gives an empty list.
     */
    private fun <T> JSONArray.items(f: (JSONObject) -> T) = List(length()) { f(getJSONObject(it)) }

    fun requestCode() = run {
        Api.call("requestCode", "email" to email.trim())
        // The email is saved and the screen changes only after the call returns, so a failed
        // request leaves the user on Login.
        session.email = email.trim(); screen = Screen.Code
        info = "إذا كان البريد مسجلاً فسيصلك الرمز خلال لحظات."
    }

    fun verify(code: String) = run {
        val d = Api.call("verifyCode", "email" to email.trim(), "code" to code.trim()) as JSONObject
        session.token = d.getString("token"); session.parentName = d.optString("parentName")
        fetchStudents()
    }

    private suspend fun fetchStudents() {
        val arr = Api.call("getStudents", "token" to session.token) as JSONArray
        students = arr.items {
            Student(it.getString("id"), it.getString("name"), it.optString("group"), it.optString("schoolName"),
                it.optString("teacherName"), it.optString("programCategory"), it.optInt("taskCount"),
                it.optInt("completedCount"), it.optString("nextTaskTitle"), it.optString("nextTaskEnd"))
        }
        // Updates load before the screen switches, so the unread count is ready when Students
        // appears; if either call fails, the previous screen stays.
        fetchUpdates()
        screen = Screen.Students
    }

    private suspend fun fetchUpdates(markRead: Boolean = false) {
        val data = Api.call("getUpdates", "token" to session.token) as JSONObject
        updates = data.getJSONArray("items").items {
            UpdateInfo(
                it.getString("id"), it.optString("type"), it.getString("title"), it.getString("body"),
                it.optString("eventAt"), it.optString("location"), it.optString("dueAt"), it.optBoolean("isRead"),
            )
        }
        unreadUpdates = data.optInt("unreadCount")
        // The server is told to mark updates read only when asked to and the count is positive.
        // The local copies are then flagged read without a refetch; for example, an unreadCount of
        // 3 leads to one markUpdatesRead call and a count of 0.
        if (markRead && unreadUpdates > 0) {
            Api.call("markUpdatesRead", "token" to session.token)
            unreadUpdates = 0; updates = updates.map { it.copy(read = true) }
        }
    }

    fun openUpdates() = run {
        fetchUpdates(markRead = true)
        screen = Screen.Updates
    }

    fun openStudents() { error = null; info = null; screen = Screen.Students }
    fun openTasks() { error = null; info = null; screen = Screen.Tasks }

    /** Opens a student's assessments; going back returns to the tasks screen. */
    fun openStudentTasks(s: Student) {
        // Set before the launch because back() reads it on the Assessments screen.
        returnToTasks = true
        run { fetchAssessments(s) }
    }

    private var returnToTasks = false

    private suspend fun fetchAssessments(s: Student) {
        val arr = Api.call("getWeeklyAssessments", "token" to session.token, "studentId" to s.id) as JSONArray
        assessments = arr.items {
            AssessmentInfo(it.getString("id"), it.getString("title"), it.optString("end"),
                it.optBoolean("answered"), it.optBoolean("reviewed"), it.optString("adminNote"))
        }
        screen = Screen.Assessments(s)
    }

    /**
     * Clearing the flag makes back() return to Students.
     */
    fun openStudent(s: Student) { returnToTasks = false; run { fetchAssessments(s) } }

    fun openAssessment(s: Student, a: AssessmentInfo) = run {
        val d = Api.call("getAssessment", "token" to session.token, "studentId" to s.id, "assessmentId" to a.id) as JSONObject
        val qs = d.getJSONArray("questions").items { q ->
            val optionsArr = q.getJSONArray("options")
            // A question with no type is treated as "text".
            Question(q.getString("id"), q.getString("text"), q.optString("type", "text"),
                List(optionsArr.length()) { i -> optionsArr.getString(i) }, q.optBoolean("required"))
        }
        form = FormData(d.getString("title"), d.optString("end"), qs)
        screen = Screen.Form(s, a)
    }

    fun submit(s: Student, a: AssessmentInfo, answers: JSONObject, mediaFiles: Map<String, Pair<String, File>>) = run {
        // Upload each media file first, replacing the File with its mediaId.
        for ((qId, pair) in mediaFiles) {
            val (type, file) = pair
            val resp = Api.uploadResponseMedia(session.token ?: "", s.id, a.id, qId, file, type)
            // Mutates the caller's answers, replacing any value already stored under qId.
            answers.put(qId, JSONObject().put("type", type).put("mediaId", resp.getString("mediaId")))
        }
        Api.call("submitAnswers", "token" to session.token, "studentId" to s.id, "assessmentId" to a.id, "answers" to answers)
        // fetchStudents sets Students, and fetchAssessments then sets Assessments(s), so the user
        // ends on the assessment list with refreshed task counts.
        fetchStudents(); fetchAssessments(s)
        info = "تم إرسال الإجابات. شكراً!"
    }
    fun showError(msg: String) { error = msg }

    /**
     * For example, Form goes back to Assessments, which goes to Tasks or Students depending on
     * returnToTasks. The Login and Students screens stay where they are.
     */
    fun back() {
        error = null; info = null
        when (val s = screen) {
            is Screen.Form -> screen = Screen.Assessments(s.student)
            is Screen.Assessments -> screen = if (returnToTasks) Screen.Tasks else Screen.Students
            Screen.Updates -> screen = Screen.Students
            Screen.Tasks -> screen = Screen.Students
            is Screen.Code -> screen = Screen.Login
            else -> {}
        }
    }

    fun logout() {
        val t = session.token
        // The token is captured before clearing, and the logout call runs on its own with any
        // failure ignored. The local session is cleared at once, whatever the server replies.
        viewModelScope.launch { try { Api.call("logout", "token" to t) } catch (_: Exception) {} }
        session.clear(); screen = Screen.Login; error = null; info = null
    }
}
