/*
 * Stand-in for androidx.activity's ComponentActivity, which no registry reached here serves: an
 * Activity that keeps the Compose content setContent hands it, for the host (a window or a test)
 * to show, and passes the back key to the latest enabled BackHandler, finishing when there is none.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content that setContent kept. */
    var content: (@Composable () -> Unit)? = null

    /** The BackHandler callbacks composed now, the latest last. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        backCallbacks.lastOrNull { it.enabled }?.onBack?.invoke() ?: finish()
    }
}

internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
