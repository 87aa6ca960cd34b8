/*
 * Renders one chapter as a clickable rounded panel row showing its name and, when a best rating
 * exists, that rating in its rating colour. The item at the index supplies the id, the id looks up
 * the rating in progress, and a remembered action opens the chapter through onOpen.
 */
package app.zenvenia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class CampaignItemContent(
    private val items: List<JSONObject>,
    private val progress: ProgressStore,
    private val onOpen: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // getString throws a JSONException when the chapter has no id, so every item must carry
        // one.
        val id = ch.getString("id")
        val rating = progress.bestRating(id)
        // Remembered per onOpen and id, so recomposition reuses the same click object instead of
        // building a new one on each pass.
        val openClick = remember(onOpen, id) { ItemOpenClick(onOpen, id) }
        Row(
            Modifier
                .fillMaxWidth()
                .background(Panel, RoundedCornerShape(12.dp))
                .clickable(onClick = openClick)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the name all the width the rating leaves, which pushes the rating to
            // the row's end.
            Text(ch.getString("name"), modifier = Modifier.weight(1f), color = Ink, fontWeight = FontWeight.Medium)
            // With no rating there is no badge, and the name fills the row.
            if (rating != null) {
                Text(
                    rating.uppercase(),
                    color = ratingColor(rating),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
