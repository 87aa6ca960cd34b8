/*
 * Prepares the core and launches the Compose UI when the activity is created. It first points
 * ZdcCore at a JSON file in private storage, then logs a determinism report with the session
 * script output, then reads optional debug extras and a licence deep link, and finally passes them
 * all to App with a ProgressStore built on the application context.
 */
package app.zenvenia.android

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Platform storage root for the core's sync data.
        // `filesDir` is the app's private internal storage.
        ZdcCore.setStoragePath(File(filesDir, "zdc-sync.json").path)

        // FLAG_DEBUGGABLE is one bit of flags, so any nonzero result of the mask means a
        // debuggable build, and this one value gates both debug extras.
        val debuggable = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        Log.i("ZDC", ZdcCore.determinismReport(debuggable) + "\n" + runSessionScript())

        // Debug builds only: jump straight to a mission briefing.
        val openMission = if (debuggable) intent.getStringExtra("mission") else null
        // Debug builds only: a fixed mission seed, e.g. `--el seed 42`.
        val seed = if (debuggable && intent.hasExtra("seed")) intent.getLongExtra("seed", 0) else null
        // Licence-activation deep link `zdc://licence?key=<key>`.
        // Read in release builds too, unlike the debug extras above.
        val licenceKey = intent?.data
            ?.takeIf { it.scheme == "zdc" && it.host == "licence" }
            ?.getQueryParameter("key")
            ?.take(400) // bound the length of a hostile link
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                App(ProgressStore(applicationContext), openMission, seed, licenceKey)
            }
        }
    }
}
