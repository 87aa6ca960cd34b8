/*
 * Renders the full-game licence panel as a list item, and the shared licensed state drives all of
 * its text and controls. When licensed is false, the panel shows the locked wording and a row of
 * buttons. When it is true, the panel shows only the unlocked wording, because the button row is
 * not composed. The enter-licence button only sets the shared enterLicence flag, so whatever
 * observes that flag must react to it.
 */
package app.zenvenia.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LicenceItem(
    private val licensed: MutableState<Boolean>,
    private val context: Context,
    private val enterLicence: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke(): Unit {
        // The padding before the background leaves a 14 dp gap above the panel. The padding after
        // it insets the content 16 dp inside the rounded panel.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp).background(Panel, RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Because this reads licensed.value, the item recomposes whenever the licence state
            // changes.
            Text(
                text = if (licensed.value) "FULL GAME UNLOCKED" else "FULL GAME",
                color = if (licensed.value) Secure else Muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Text(
                text = if (licensed.value) "Chapters 11 to 15 are open." else "Chapters 11 to 15 are a one-time unlock. Chapters 1 to 10 stay free.",
                modifier = Modifier.padding(top = 4.dp),
                color = Muted,
                fontSize = 12.sp,
            )
            // Purchase and licence entry are only offered while the full game is locked
            if (!licensed.value) {
                Row(
                    modifier = Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The buy button appears only when buyAvailable is true, so the row may hold
                    // just the licence button.
                    if (buyAvailable) {
                        FilledTonalButton(
                            onClick = { openBuyPage(context) },
                        ) { buyButtonLabel() }
                    }
                    OutlinedButton(
                        onClick = { enterLicence.value = true },
                    ) { enterLicenceLabel() }
                }
            }
        }
    }
}

/** The buy button's words, as on the campaign's other buy buttons. */
@Composable
private fun buyButtonLabel() = Text("Buy the full game")

/** The enter-licence button's words, as on the lock modal. */
@Composable
private fun enterLicenceLabel() = Text("Enter licence")
