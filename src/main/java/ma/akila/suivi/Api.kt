/*
 * Sends requests to one configured URL and turns the replies into results or ApiException.
 * Ordinary calls post a JSON object with the action name and parameters. Media uploads post a
 * multipart form instead. Both paths run on the IO dispatcher through one shared client, read the
 * whole reply as text, parse it as JSON and check its "ok" flag. Connection failures become
 * NETWORK, unparseable replies become BAD_RESPONSE, and server errors keep the server's code and
 * message.
 */
package ma.akila.suivi

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Central HTTP client. Every call is a POST to the single endpoint,
 * body `{ok,data}` or `{ok:false,code,message}`. A single shared OkHttpClient.
 */
object Api {
    val BASE_URL = BuildConfig.API_BASE_URL

    /**
     * callTimeout caps the whole call at 30 seconds, including reading the reply body.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun call(action: String, vararg params: Pair<String, Any?>): Any? =
        withContext(Dispatchers.IO) {
            // "action" goes in first, so a parameter also named "action" replaces it; org.json
            // drops keys whose value is null.
            val body = JSONObject().put("action", action)
            for ((k, v) in params) body.put(k, v)

            val req = Request.Builder()
                .url(BASE_URL)
                .post(body.toString().toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()

            val text = try {
                // The HTTP status is not checked, so any body is parsed. An empty or missing body
                // becomes "", which JSONObject rejects, giving BAD_RESPONSE.
                client.newCall(req).execute().use { it.body?.string() ?: "" }
            } catch (e: IOException) {
                throw ApiException("NETWORK", "تعذر الاتصال بالإنترنت. تحقق من الشبكة وأعد المحاولة.")
            }

            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("BAD_RESPONSE", "ردّ غير متوقع من الخادم.")
            }
            // The result may be any JSON value or null when "data" is absent; callers must cast it
            // themselves.
            if (json.optBoolean("ok")) json.opt("data")
            else throw ApiException(json.optString("code", "ERROR"), json.optString("message", "حدث خطأ."))
        }

    /**
     * Upload a question response audio/image (multipart).
     * Endpoint: action=uploadResponseMedia (POST multipart).
     * file  : the file to upload (sent as image/jpeg or audio/mp4)
     * type  : "image" for an image, anything else is sent as audio
     * Response: { ok, data }
     */
    suspend fun uploadResponseMedia(
        token: String, studentId: String, assessmentId: String,
        questionId: String, file: File, type: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only the exact string "image" selects JPEG; "audio", "video" or a typo all go out as
        // audio/mp4.
        val contentType = if (type == "image") "image/jpeg" else "audio/mp4"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "uploadResponseMedia")
            .addFormDataPart("token", token)
            .addFormDataPart("studentId", studentId)
            .addFormDataPart("assessmentId", assessmentId)
            .addFormDataPart("questionId", questionId)
            .addFormDataPart("file", file.name, file.asRequestBody(contentType.toMediaTypeOrNull()))
            .build()

        val req = Request.Builder().url(BASE_URL).post(body).build()
        val text = try {
            client.newCall(req).execute().use { it.body?.string() ?: "" }
        } catch (e: IOException) {
            throw ApiException("NETWORK", "تعذر رفع الملف. تحقق من الاتصال ثم أعد المحاولة.")
        }
        val json = try { JSONObject(text) } catch (e: Exception) {
            throw ApiException("BAD_RESPONSE", "ردّ غير متوقع من الخادم.")
        }
        // A missing or non-object "data" yields an empty JSONObject rather than null.
        if (json.optBoolean("ok")) json.optJSONObject("data") ?: JSONObject()
        else throw ApiException(json.optString("code", "UPLOAD_FAILED"),
            json.optString("message", "تعذر رفع الملف."))
    }
}

/**
 * code is a short key such as NETWORK, BAD_RESPONSE or the server's own code; message is the text
 * shown to the user.
 */
class ApiException(val code: String, message: String) : Exception(message)
