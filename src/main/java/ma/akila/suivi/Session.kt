/*
 * Keeps the session token, email and parent name in encrypted preferences and times inactivity.
 * touch() stamps the current time only while a token exists, expired() checks that stamp against a
 * one-hour limit, and clear() drops the token and name but keeps the email.
 */
package ma.akila.suivi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// The session token is kept in an encrypted store (EncryptedSharedPreferences, key in the Android Keystore), not in plain text.
internal class Session(ctx: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "akila_session",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * Setters save through apply(), and assigning null removes the key.
     */
    var token: String? get() = prefs.getString("t", null); set(v) = prefs.edit().putString("t", v).apply()
    var email: String? get() = prefs.getString("e", null); set(v) = prefs.edit().putString("e", v).apply()
    var parentName: String? get() = prefs.getString("n", null); set(v) = prefs.edit().putString("n", v).apply()
    private var lastActive: Long
        get() = prefs.getLong("l", 0); set(v) = prefs.edit().putLong("l", v).apply()
    fun touch() { if (token != null) lastActive = System.currentTimeMillis() }
    /**
     * The limit is 60*60*1000 = 3,600,000 ms. A token that was never touched keeps lastActive at
     * 0, so it counts as expired.
     */
    fun expired(): Boolean = token != null && (System.currentTimeMillis() - lastActive) > 60 * 60 * 1000L
    fun clear() { token = null; parentName = null }
}
