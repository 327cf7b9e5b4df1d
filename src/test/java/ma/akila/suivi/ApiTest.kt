package ma.akila.suivi

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStore
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    init { Backend.reset(); AndroidKeyStore.install() }

    private fun failure(answer: MockResponse? = null): ApiException {
        if (answer != null) Backend.server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer }
        return runBlocking { try { Api.call("getStudents", "token" to "none"); throw AssertionError() } catch (e: ApiException) { e } }
    }

    @Test fun failuresCarryCodeAndMessage() {
        failure(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)).run {
            assertEquals("NETWORK", code); assertEquals("تعذر الاتصال بالإنترنت. تحقق من الشبكة وأعد المحاولة.", message)
        }
        failure(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>")).run {
            assertEquals("BAD_RESPONSE", code); assertEquals("ردّ غير متوقع من الخادم.", message)
        }
        Backend.reset()
        failure().run { assertEquals("SESSION_EXPIRED", code); assertEquals("انتهت الجلسة. سجّل الدخول من جديد.", message) }
    }

    @Test fun expiredSessionReturnsToLogin() {
        Session(ApplicationProvider.getApplicationContext()).run { email = "amal@example.ma"; token = "stale"; parentName = "Amal"; touch() }
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        while (vm.loading) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals(Screen.Login, vm.screen); assertEquals("انتهت الجلسة. سجّل الدخول من جديد.", vm.error)
        Session(ApplicationProvider.getApplicationContext()).run { assertNull(token); assertEquals("amal@example.ma", email) }
    }
}
