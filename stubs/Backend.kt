// Stand-in for the backend, api.php, which can't be had here: each action that the app calls, answered from
// seed.json's data over okhttp's MockWebServer on 127.0.0.1; starting it sets api.url, where the app looks.
// In place of the e-mail, a sign-in code is printed and kept in codes.
package stubs

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each request by reading its JSON body, or a multipart body whose parts become fields,
 * running the named action against the seed data, and wrapping the result as ok and data or, on a
 * refusal, ok false with a code and message. Sign-in runs requestCode, then verifyCode, which
 * trades the printed code for a token; every other action needs that token. Answers, read marks
 * and uploads change the in-memory state until reset reloads seed.json.
 */
object Backend : Dispatcher() {
    private class Refusal(val code: String, message: String) : Exception(message)
    val server = MockWebServer()
    val codes = HashMap<String, String>()
    val tokens = HashMap<String, String>()
    val media = HashMap<String, ByteArray>()
    lateinit var data: JSONObject

    init {
        reset()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("api.url", server.url("/api.php").toString())
    }

    fun reset() {
        data = JSONObject(File("stubs/seed.json").readText()); codes.clear(); tokens.clear(); media.clear()
        server.dispatcher = this
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
    private fun JSONArray.strings() = List(length()) { getString(it) }
    private fun list(name: String) = data.getJSONArray(name).objects()
    private fun assessments(studentId: String) = list("assessments").filter { it["studentId"] == studentId }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val type = request.getHeader("Content-Type")!!.toMediaType()
        val q = if (type.type != "multipart") JSONObject(request.body.readUtf8()) else JSONObject().also { q ->
            MultipartReader(request.body, type.parameter("boundary")!!).use {
                while (true) {
                    val part = it.nextPart() ?: break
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
        val parent = list("parents").find { it["email"] == (tokens[q.optString("token")] ?: email) }
        if (action == "requestCode") {
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal("BAD_EMAIL", "أدخل بريداً إلكترونياً صحيحاً.")
            if (parent != null) codes[email] = (100000..999999).random().toString().also { println("Code for $email: $it") }
            return null
        }
        if (action == "verifyCode") {
            if (!codes.remove(email, q.optString("code"))) throw Refusal("BAD_CODE", "الرمز غير صحيح أو منتهي الصلاحية.")
            val token = UUID.randomUUID().toString().also { tokens[it] = email }
            return JSONObject().put("token", token).put("parentName", parent!!["name"])
        }
        if (q.optString("token") !in tokens) throw Refusal("SESSION_EXPIRED", "انتهت الجلسة. سجّل الدخول من جديد.")
        if (parent!!.optBoolean("disabled")) throw Refusal("ACCOUNT_DISABLED", "تم تعطيل هذا الحساب.")
        val children = parent.getJSONArray("children").strings()
        val studentId = q.optString("studentId")
        if (studentId.isNotEmpty() && studentId !in children) throw Refusal("FORBIDDEN", "هذا التلميذ غير مرتبط بحسابك.")
        val a by lazy { assessments(studentId).find { it["id"] == q["assessmentId"] } ?: throw Refusal("NOT_FOUND", "التقييم غير موجود.") }
        val read = parent.getJSONArray("read")
        return when (action) {
            "getStudents" -> JSONArray(list("students").filter { it["id"] in children }.map { s ->
                val tasks = assessments(s.getString("id"))
                val next = tasks.filter { !it.has("answers") }.minByOrNull { it.getString("end") }
                s.put("taskCount", tasks.size).put("completedCount", tasks.count { it.has("answers") })
                    .put("nextTaskTitle", next?.get("title")).put("nextTaskEnd", next?.get("end"))
            })
            "getWeeklyAssessments" -> JSONArray(assessments(studentId).map { it.put("answered", it.has("answers")) })
            "getAssessment" -> a
            "uploadResponseMedia" -> JSONObject().put("mediaId", "${a["id"]}-${media.size + 1}".also { media[it] = q["file"] as ByteArray })
            "submitAnswers" -> { a.put("answers", q.getJSONObject("answers")); null }
            "getUpdates" -> read.strings().let { ids -> list("updates").map { it.put("isRead", it["id"] in ids) } }
                .let { JSONObject().put("items", JSONArray(it)).put("unreadCount", it.count { u -> !u.getBoolean("isRead") }) }
            "markUpdatesRead" -> { list("updates").forEach { read.put(it["id"]) }; null }
            "logout" -> { tokens.remove(q.getString("token")); null }
            else -> throw Refusal("UNKNOWN_ACTION", "طلب غير معروف.")
        }
    }
}
