/*
 * Renders the daily entry as a list item, giving DailyCard the JSON, when there is one, and a
 * click that opens "daily".
 */
package app.zenvenia.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class DailyItem(
    private val daily: JSONObject?,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(): Unit {
        if (daily != null) DailyCard(
            daily,
            { onOpen("daily") },
        )
    }
}
