/*
 * Shows the events resolved in one turn as a full-screen dialog. The dialog and its button colour
 * signal whether any event escalated. A Replay's events become glyph-and-text rows, with the glyph
 * and its colour chosen from each event's kind and escalation flag. A shared reveal counter
 * controls how many rows are visible. When nothing escalated, every row appears at once; otherwise
 * a timed effect raises the counter one row at a time.
 */
package app.zenvenia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Dark palette shared by the dialog background, text tiers and event-category accents below; Ink,
 * Muted and Secure come from CampaignScreen.kt.
 */
private val Bg = Color(0xFF0B0F14)
private val Dim = Color(0xFF55616E)
private val Threat = Color(0xFFF87171)
private val Caution = Color(0xFFFBBF24)
private val Honeypot = Color(0xFF38BDF8)

/**
 * Any kind not listed, including an empty string, falls back to a plain bullet.
 */
private fun glyph(kind: String) = when (kind) {
    "indicator" -> "▲"
    "honeypotEntered" -> "◉"
    "honeypotEscaped" -> "◌"
    "exfiltration" -> "↑"
    "persistence" -> "!"
    "destructive" -> "✹"
    "move" -> "→"
    "blocked" -> "▣"
    "phase" -> "↻"
    "dormant" -> "z"
    else -> "•"
}

/**
 * Branch order matters: escalation is tested first, so an escalated event is always red even if
 * its kind is honeypot, blocked, dormant or indicator.
 */
private fun eventColor(event: TurnEvent) = when {
    event.escalation -> Threat
    event.kind == "honeypotEntered" || event.kind == "honeypotEscaped" -> Honeypot
    event.kind == "blocked" -> Secure
    event.kind == "dormant" -> Dim
    event.kind == "indicator" -> Caution
    else -> Muted
}

@Composable
fun ResolutionReplay(replay: Replay, onDismiss: () -> Unit) {
    // A single escalated event is enough to switch the whole dialog into its paced, red
    // "escalation" presentation.
    val escalated = replay.events.any { it.escalation }
    // Counts the rows currently visible; without escalation it starts at the full size, so the
    // reveal loop below never runs.
    var shown by remember { mutableIntStateOf(if (escalated) 0 else replay.events.size) }
    // Reveal the escalation chain with deliberate pacing rather than all at once.
    LaunchedEffect(replay) {
        // With 4 escalated-turn events, rows appear at 0.5, 1.0, 1.5 and 2.0 seconds, and the loop
        // stops once shown equals the event count.
        if (escalated) {
            while (shown < replay.events.size) {
                delay(500)
                shown += 1
            }
        }
    }
    // Turning off the platform default width lets the dialog fill the screen instead of sitting in
    // a narrow centred card.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Bg)
                .systemBarsPadding()
                .padding(24.dp),
        ) {
            Text(
                "TURN ${replay.turn} RESOLUTION",
                color = Dim,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(
                if (escalated) "ESCALATION DETECTED" else "Routine Resolution",
                color = if (escalated) Threat else Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )
            // The weight makes the event list take the space left between the headings and the
            // button. The list scrolls inside it, so the button stays pinned at the bottom however
            // many events there are.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Since shown never exceeds the event count, take yields a growing prefix of the
                // events in their original order.
                replay.events.take(shown).forEach { event ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            glyph(event.kind),
                            color = eventColor(event),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(24.dp),
                        )
                        // Escalated events get the bright ink colour so they stand out from the
                        // muted routine lines.
                        Text(
                            event.text,
                            color = if (event.escalation) Ink else Muted,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (escalated) Threat else Secure,
                    contentColor = Bg,
                ),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                // Both labels call the same onDismiss, so pressing SKIP closes the dialog rather
                // than revealing the remaining rows.
                Text(
                    if (shown >= replay.events.size) "CONTINUE" else "SKIP",
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
            }
        }
    }
}
