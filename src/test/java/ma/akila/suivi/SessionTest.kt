/*
 * Checks that a Session expires until touched, and that clear drops the token and parent name but
 * keeps the e-mail.
 */
package ma.akila.suivi

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test fun expiryAndClear() {
        AndroidKeyStore.install()
        // Fixes the clock so expiry depends only on touch().
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-16T08:00:00Z").toEpochMilli())
        val s = Session(ApplicationProvider.getApplicationContext())
        s.email = "a@b.ma"; s.parentName = "Amal"; s.token = "t"
        assertTrue("a token never touched has expired", s.expired())
        s.touch()
        assertFalse(s.expired())
        s.clear()
        // clear() keeps the e-mail so the login field can be prefilled.
        assertNull(s.token); assertNull(s.parentName); assertEquals("a@b.ma", s.email)
    }
}
