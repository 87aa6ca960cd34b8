/*
 * Shows a mission briefing read from a JSON object, with a back button at the top, a scrolling
 * middle and a start button pinned at the bottom. The middle holds the mission name, titled panels
 * built by Section and a row of label-over-value figures built by Param. Every value is read
 * straight from the JSON while composing, so the required keys must be present with usable types.
 */
package app.zenvenia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Pre-mission briefing

private val Bg = Color(0xFF0B0F14)
/**
 * Panel backs each Section, Ink is body text, Muted is for labels (all three from
 * CampaignScreen.kt), and Accent marks the goal and the bullets.
 */
private val Accent = Color(0xFF38BDF8)

@Composable
fun BriefingScreen(briefing: JSONObject, onBack: () -> Unit, onStart: () -> Unit) {
    // getJSONArray throws if the key is missing or is not an array, so a malformed briefing fails
    // while composing instead of showing an empty list.
    val winConditions = briefing.getJSONArray("winConditions")

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .systemBarsPadding()
            .padding(16.dp)
    ) {
        TextButton(onClick = onBack) { Text("‹ BACK", color = Muted) }

        // weight(1f) gives this column only the height left after the back and start buttons, so
        // just the middle scrolls and the start button stays on screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(briefing.getString("name"), color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            Section("SITUATION REPORT") {
                Text(briefing.getString("situationReport"), color = Ink, fontSize = 15.sp)
            }

            Section("CRUCIAL GOAL") {
                Text(briefing.getString("goal"), color = Accent, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }

            Section("WIN CONDITIONS") {
                // Each entry becomes one bulleted row; an empty array leaves the panel with only
                // its title.
                for (i in 0 until winConditions.length()) {
                    Row(Modifier.padding(vertical = 2.dp)) {
                        Text("•", color = Accent, modifier = Modifier.padding(end = 8.dp))
                        Text(winConditions.getString(i), color = Ink, fontSize = 15.sp)
                    }
                }
            }

            // SpaceBetween puts the first figure at the left edge, the last at the right edge, and
            // the middle one between them.
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // The integer fields are turned to text for display; a missing key throws rather
                // than showing a blank.
                Param("TURN LIMIT", briefing.getInt("turnLimit").toString())
                Param("DIFFICULTY", briefing.getString("difficulty"))
                Param("STARTING AP", briefing.getInt("actionPoints").toString())
            }

            Section("TURN ORDER") {
                Text("                              • ", color = Accent)
            }
        }

        Button(onClick = onStart, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Text("START OPERATION")
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The outer padding comes before the background, so the gap between panels stays uncoloured,
    // while the inner padding insets the content inside the rounded panel.
    Column(Modifier.fillMaxWidth().padding(top = 16.dp).background(Panel, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(title, color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

@Composable
private fun Param(label: String, value: String) {
    // Centering keeps each short label lined up over its value.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Muted, fontSize = 10.sp)
        Text(value, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
