package ma.akila.suivi

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStore
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * JUnit builds a new instance for every test, so each test starts from fresh seed data and an
     * installed key store.
     */
    init { Backend.reset(); AndroidKeyStore.install() }

    @Test fun nonJsonAnswerIsBadResponse() {
        Backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>")
        }
        val e = assertThrows(ApiException::class.java) { runBlocking { Api.call("getStudents") } }
        assertEquals("BAD_RESPONSE", e.code); assertEquals("ردّ غير متوقع من الخادم.", e.message)
    }

    @Test fun expiredSessionReturnsToLogin() {
        // The stale token is touched so it has not expired locally; the server knows no such token
        // and answers SESSION_EXPIRED.
        Session(ApplicationProvider.getApplicationContext()).run { email = "amal@example.ma"; token = "stale"; parentName = "Amal"; touch() }
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        // Pumps the main looper until the view model's start-up request has finished.
        while (vm.loading) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals(Screen.Login, vm.screen); assertEquals("انتهت الجلسة. سجّل الدخول من جديد.", vm.error)
        Session(ApplicationProvider.getApplicationContext()).run { assertNull(token); assertEquals("amal@example.ma", email) }
    }
}
