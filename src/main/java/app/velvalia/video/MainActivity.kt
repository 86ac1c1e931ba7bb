package app.velvalia.video

import android.os.Bundle

import androidx.activity.compose.setContent

import kotlinx.coroutines.runBlocking

class MainActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fp.init(applicationContext)
        // Runs off the main thread; each swallowed failure lets later steps still run.
        Thread {
            try { runBlocking { Api.siteConfig() } } catch (_: Exception) {}
            try { runBlocking { Api.me() } } catch (_: Exception) {}
            Api.reportUv()
            // A link query parameter takes precedence over the extra.
            val pendingInvite = intent?.data?.getQueryParameter("invite") ?: intent?.getStringExtra("invite") ?: ""
            // An existing inviteBy is never overwritten, so only the first invite counts.
            if (pendingInvite.isNotEmpty() && Fp.inviteBy.isEmpty()) { Fp.inviteBy = pendingInvite; Api.inviteHit(pendingInvite) }
        }.start()
        setContent(content = mainContent)
    }
}
