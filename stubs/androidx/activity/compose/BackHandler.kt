/*
 * Stand-in for androidx.activity.compose's BackHandler: registers onBack with the activity of
 * LocalContext while composed, so that its onBackPressed calls the latest enabled one.
 */
package androidx.activity.compose

import androidx.activity.BackCallback
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val callback = remember { BackCallback(enabled, onBack) }
    SideEffect { callback.enabled = enabled; callback.onBack = onBack }
    DisposableEffect(activity, callback) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}
