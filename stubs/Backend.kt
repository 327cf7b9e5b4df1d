// Stand-in for the backend's api.php, which can't be had here: every action that Api.kt and MainViewModel.kt
// call, answered from seed.json over okhttp's MockWebServer on 127.0.0.1. Starting it points the app at it
// (system property api.url). A sign-in code is printed, in place of the e-mail, and kept in codes.
package stubs

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object Backend : Dispatcher() {
    private class Refusal(val code: String, message: String) : Exception(message)
    val server = MockWebServer()
    val codes = HashMap<String, String>()
    val media = HashMap<String, ByteArray>()
    private val tokens = HashMap<String, String>()
    lateinit var data: JSONObject

    init {
        reset()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("api.url", server.url("/api.php").toString())
    }

    fun reset() {
        data = JSONObject(File("stubs/seed.json").readText()); codes.clear(); media.clear(); tokens.clear()
        server.dispatcher = this
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
    private fun JSONArray.strings() = List(length()) { getString(it) }
    fun parent(email: String) = data.getJSONArray("parents").objects().find { it.getString("email") == email }
    private fun assessments(studentId: String) =
        data.getJSONArray("assessments").objects().filter { it.getString("studentId") == studentId }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val type = request.getHeader("Content-Type")!!.toMediaType()
        val q = if (type.type != "multipart") JSONObject(request.body.readUtf8()) else JSONObject().also { q ->
            MultipartReader(request.body, type.parameter("boundary")!!).use { r ->
                while (true) {
                    val part = r.nextPart() ?: break
                    val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                    q.put(name, if (name == "file") part.body.readByteArray() else part.body.readUtf8())
                }
            }
        }
        val answer = try { JSONObject().put("ok", true).put("data", act(q.getString("action"), q) ?: JSONObject.NULL) }
            catch (e: Refusal) { JSONObject().put("ok", false).put("code", e.code).put("message", e.message) }
        return MockResponse().setBody(answer.toString())
    }

    private fun act(action: String, q: JSONObject): Any? {
        val email = q.optString("email")
        when (action) {
            "requestCode" -> {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal("BAD_EMAIL", "أدخل بريداً إلكترونياً صحيحاً.")
                if (parent(email) != null) codes[email] = (100000..999999).random().toString().also { println("Code for $email: $it") }
                return null
            }
            "verifyCode" -> {
                if (codes[email] == null || codes[email] != q.optString("code")) throw Refusal("BAD_CODE", "الرمز غير صحيح أو منتهي الصلاحية.")
                codes.remove(email)
                val token = UUID.randomUUID().toString().also { tokens[it] = email }
                return JSONObject().put("token", token).put("parentName", parent(email)!!.getString("name"))
            }
        }
        val p = tokens[q.optString("token")]?.let(::parent) ?: throw Refusal("SESSION_EXPIRED", "انتهت الجلسة. سجّل الدخول من جديد.")
        if (p.optBoolean("disabled")) throw Refusal("ACCOUNT_DISABLED", "تم تعطيل هذا الحساب.")
        val children = p.getJSONArray("children").strings()
        val studentId = q.optString("studentId")
        if (studentId.isNotEmpty() && studentId !in children) throw Refusal("FORBIDDEN", "هذا التلميذ غير مرتبط بحسابك.")
        val a by lazy {
            assessments(studentId).find { it.getString("id") == q.getString("assessmentId") } ?: throw Refusal("NOT_FOUND", "التقييم غير موجود.")
        }
        val read = p.getJSONArray("read")
        return when (action) {
            "getStudents" -> JSONArray(data.getJSONArray("students").objects().filter { it.getString("id") in children }.map { s ->
                val tasks = assessments(s.getString("id"))
                val next = tasks.filter { !it.has("answers") }.minByOrNull { it.getString("end") }
                s.put("taskCount", tasks.size).put("completedCount", tasks.count { it.has("answers") })
                    .put("nextTaskTitle", next?.getString("title")).put("nextTaskEnd", next?.getString("end"))
            })
            "getWeeklyAssessments" -> JSONArray(assessments(studentId).map { it.put("answered", it.has("answers")) })
            "getAssessment" -> a
            "uploadResponseMedia" -> JSONObject().put("mediaId", "${a.getString("id")}-${media.size + 1}".also { media[it] = q.get("file") as ByteArray })
            "submitAnswers" -> { a.put("answers", q.getJSONObject("answers")); null }
            "getUpdates" -> data.getJSONArray("updates").objects().map { it.put("isRead", it.getString("id") in read.strings()) }
                .let { JSONObject().put("items", JSONArray(it)).put("unreadCount", it.count { u -> !u.getBoolean("isRead") }) }
            "markUpdatesRead" -> { data.getJSONArray("updates").objects().forEach { read.put(it.getString("id")) }; null }
            "logout" -> { tokens.remove(q.getString("token")); null }
            else -> throw Refusal("UNKNOWN_ACTION", "طلب غير معروف.")
        }
    }
}
