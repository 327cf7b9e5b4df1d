package ma.akila.suivi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Session jeton stocké dans un coffre chiffré (EncryptedSharedPreferences, clé Trousseau), pas en clair.
internal class Session(ctx: Context) {
    private val p: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "akila_session",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    var token: String? get() = p.getString("t", null); set(v) = p.edit().putString("t", v).apply()
    var email: String? get() = p.getString("e", null); set(v) = p.edit().putString("e", v).apply()
    var parentName: String? get() = p.getString("n", null); set(v) = p.edit().putString("n", v).apply()
    private var lastActive: Long
        get() = p.getLong("l", 0); set(v) = p.edit().putLong("l", v).apply()
    /**
     * Without a token, no activity is stamped.
     */
    fun touch() { if (token != null) lastActive = System.currentTimeMillis() }
    /**
     * Idle limit is one hour (60*60*1000 = 3,600,000 ms); if touch never ran, lastActive is 0, so
     * any token counts as expired.
     */
    fun expired(): Boolean = token != null && (System.currentTimeMillis() - lastActive) > 60 * 60 * 1000L
    /**
     * Email is kept; only token and name are erased.
     */
    fun clear() { token = null; parentName = null }
}
