/*
 * Sends the player to a purchase web page: buyAvailable gates everything on a non-blank buyUrl,
 * and openBuyPage launches a view intent for that page.
 */
package app.zenvenia.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/** Where to send someone who wants the full game. A blank value makes [buyAvailable] false. */
val buyUrl: String
    get() = BuildConfig.BUY_URL

val buyAvailable: Boolean get() = buyUrl.isNotBlank()

/** Open [buyUrl] in the device's browser; shows a toast instead if no app can handle it. */
fun openBuyPage(context: Context) {
    // With a blank buyUrl, nothing is logged or launched.
    if (!buyAvailable) return
    Log.d("ZDC", "buy -> $buyUrl")
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No web browser found. Open shop.example/android.html in a browser.", Toast.LENGTH_LONG).show()
    }
}
