/*
 * Stand-in for androidx.activity.compose's setContent: keeps the content on the activity, inside
 * the LocalContext that names it, for the host to show.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}
