/*
 * Keeps a per-install identity and the inviter value in the "velvalia" SharedPreferences. init
 * must run before any other member, since sp is lateinit and throws otherwise. restore overwrites
 * the identity only with a non-blank value.
 */
package app.velvalia.video

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Fp {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("velvalia", Context.MODE_PRIVATE)
    }

    val id: String get() {
        var v = sp.getString("fp", null)
        if (v.isNullOrEmpty()) {
            // The UUID has 32 hex characters once dashes are removed, and the first 16 are stored
            // and reused on later reads.
            v = UUID.randomUUID().toString().replace("-", "").take(16)
            sp.edit().putString("fp", v).apply()
        }
        return v
    }

    fun restore(newFp: String) {
        if (newFp.isNotBlank()) sp.edit().putString("fp", newFp).apply()
    }

    var inviteBy: String
        get() = sp.getString("invite_by", "") ?: ""
        set(v) { sp.edit().putString("invite_by", v).apply() }
}
