package ma.akila.suivi

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.AndroidKeyStore
import stubs.Backend

/** One test a job, driven through MainActivity as a user would, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AppTest {
    init {
        Backend.reset(); AndroidKeyStore.install()
        // viewModel()'s factory keeps the first test's Application in a static field; here one process runs every test.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val email = "amal@example.ma"
    private val sendCode = "أرسل رمز الدخول"
    private val code = "رمز الدخول"

    /**
     * Waits up to 5000 ms for each text in turn and fails on the first that never appears.
     */
    private fun see(vararg texts: String) = texts.forEach { text ->
        app.waitUntil(5000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun type(field: String, text: String) = app.onNodeWithText(field).performTextReplacement(text)
    private fun click(text: String) = app.onNodeWithText(text).performClick()
    private fun back() = app.onNodeWithContentDescription("رجوع").performClick()
    private fun menu() = app.onNodeWithContentDescription("القائمة").performClick()
    private fun askCode() { type("البريد الإلكتروني", email); click(sendCode); see(code) }
    /**
     * Reads the sign-in code that Backend captured, then waits for the children list, with
     * Yassine, to appear.
     */
    private fun signIn() { askCode(); type(code, Backend.codes[email]!!); click("دخول"); see("Yassine") }

    @Test fun requestCode() {
        click(sendCode); see("أدخل بريداً إلكترونياً صحيحاً.")
        askCode(); see("إذا كان البريد مسجلاً فسيصلك الرمز خلال لحظات.")
        // Backend draws codes from 100000..999999, so every code has six digits.
        assertEquals(6, Backend.codes[email]!!.length)
    }

    @Test fun signInWithCode() {
        askCode(); back(); see(sendCode)
        // 000000 is outside that range, so it is always wrong. Backend removes a code only when it
        // matches, so the real code still works on the next line.
        askCode(); type(code, "000000"); click("دخول"); see("الرمز غير صحيح أو منتهي الصلاحية.")
        type(code, Backend.codes[email]!!); click("دخول"); see("Yassine")
        // The drawer shows the parent's name and the unread-updates badge, 2 here.
        menu(); app.onNodeWithText("Amal Idrissi").assertIsDisplayed(); app.onNodeWithText("2").assertIsDisplayed()
    }

    @Test fun children() {
        signIn(); see("القسم: CE2-A", "الأستاذ(ة): Mme Bennani", "البرنامج: Reading", "Salma", "المدرسة: Al Amal", "البرنامج: Maths")
        click("Yassine"); see("Week 50 reading", "Week 49 reading")
        back(); see("Salma")
    }

    @Test fun tasks() {
        signIn(); menu(); click("المهام")
        see("المهام المنجزة: 1/2", "المهمة التالية: Week 50 reading", "آخر أجل: 2026-12-18", "المهام المنجزة: 0/1")
        click("Salma"); see("Week 50 maths")
        back(); see("المهام المنجزة: 0/1")
    }

    @Test fun weeklyAssessments() {
        signIn(); click("Yassine")
        see("ينتهي: 2026-12-18", "لم تتم الإجابة بعد", "تمت الإجابة", "تمت المراجعة", "ملاحظة الإدارة: Good progress")
        click("Week 50 reading"); see("How often? *", "Daily", "Him reading aloud")
    }

    @Test fun answerForm() {
        val a1 = Backend.data.getJSONArray("assessments").getJSONObject(0)
        signIn(); click("Yassine"); see("Week 50 reading"); click("Week 50 reading"); see("إرسال")
        click("إرسال"); see("أجب عن كل سؤال إلزامي (*) قبل الإرسال.")
        assertFalse(a1.has("answers"))
        app.onNode(hasSetTextAction()).performTextReplacement("A tale"); click("Twice")
        click("التقط صورة")
        // Robolectric records the camera intent instead of starting it. The test answers it with a
        // 2x2 bitmap in the data extra, which TakePicturePreview reads.
        val activity = shadowOf(app.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)))
        // With the permission already granted, the record button starts recording directly and no
        // dialog appears.
        shadowOf(app.activity.application).grantPermissions(RECORD_AUDIO)
        // q4.m4a is the path Form uses for audio question q4. Writing known bytes before the stop
        // press lets the upload be compared with 1, 2, 3.
        click("سجّل صوتك"); File(app.activity.cacheDir, "q4.m4a").writeBytes(byteArrayOf(1, 2, 3)); click("أوقف التسجيل")
        click("إرسال"); see("تم إرسال الإجابات. شكراً!")
        app.onAllNodesWithText("تمت الإجابة").assertCountEquals(2)
        val answers = a1.getJSONObject("answers")
        assertEquals("A tale", answers["q1"]); assertEquals("Twice", answers["q2"])
        // Each media answer is an object holding a type and a mediaId; the uploaded bytes are
        // looked up in Backend.media by that id.
        fun media(q: String) = (answers[q] as JSONObject).run { getString("type") to Backend.media[getString("mediaId")]!! }
        assertEquals("image", media("q3").first); assertTrue(media("q3").second.isNotEmpty())
        assertEquals("audio", media("q4").first); assertArrayEquals(byteArrayOf(1, 2, 3), media("q4").second)
        menu(); click("المهام"); see("المهام المنجزة: 2/2")
    }

    @Test fun schoolUpdates() {
        signIn(); menu(); click("المستجدات")
        see("event", "Parents meeting", "Meet the teachers.", "الموعد: 2026-12-20 10:00", "المكان: Hall", "آخر أجل: 2026-12-22", "news")
        // Opening the updates screen marks them read, so the badge disappears.
        menu(); app.onNodeWithText("2").assertDoesNotExist()
    }

    @Test fun logout() {
        signIn(); menu(); click("تسجيل الخروج"); see(sendCode, email)
        // Logout reaches the server asynchronously, so the test waits for Backend to drop the
        // token.
        app.waitUntil { Backend.tokens.isEmpty() }
        assertNull(Session(app.activity).token)
    }

    @Test fun resumeOnRestart() {
        // Closing and relaunching the activity keeps only what Session stored, so signed-in state
        // must survive on disk.
        fun restart() { app.activityRule.scenario.close(); ActivityScenario.launch(MainActivity::class.java) }
        signIn(); restart(); see("Yassine")
        // 61 minutes is past the hour of inactivity, so the next launch shows the expiry message.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        restart(); see("انتهت الجلسة بعد ساعة دون نشاط. سجّل الدخول من جديد.", sendCode)
    }

    @Test fun unreachableBackend() {
        Backend.server.dispatcher = object : Dispatcher() {
            // The server cuts every connection, so the request fails with the network message and
            // the login button stays on screen.
            override fun dispatch(request: RecordedRequest) = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        type("البريد الإلكتروني", email); click(sendCode); see("تعذر الاتصال بالإنترنت. تحقق من الشبكة وأعد المحاولة.", sendCode)
    }
}
