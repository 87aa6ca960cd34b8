/*
 * Plays a mission: shows the state the core last sent, with its meters, ARIA lines, hint,
 * conditions and the board, and turns the player's buttons into commands for the session. Every
 * reply is parsed into a new BoardState that replaces the old one, so the screen always shows the
 * core's own view. Ending a turn opens ResolutionReplay with that turn's events; once the state
 * carries a result the debrief takes the place of the board, and its best score is recorded once.
 */
package app.zenvenia.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * These colours are file-private, so they can repeat names already declared privately in
 * BoardDrawing.kt without a clash; Secure, Ink, Muted and Panel are not declared here and come
 * from elsewhere in the package.
 */
private val Bg = Color(0xFF0B0F14)
private val Dim = Color(0xFF55616E)
private val Threat = Color(0xFFF87171)
private val Caution = Color(0xFFFBBF24)

/** Good states read green, waiting ones muted, warnings amber and losses red. */
private fun statusColor(status: String) = when (status) {
    "holding", "met", "ok", "low" -> Secure
    "atRisk", "medium" -> Caution
    "lost", "critical", "high" -> Threat
    else -> Muted
}

@Composable
fun MissionScreen(session: ZdcCore.Session, store: ProgressStore, onExit: () -> Unit) {
    // Parsed once from the session's current state on first composition; after that only send
    // replaces it, always with the core's reply.
    var state by remember { mutableStateOf(BoardState.parse(session.stateJson())) }
    var selection by remember { mutableStateOf<Selection?>(null) }
    // Set after an end of turn, cleared when the replay is dismissed.
    var replay by remember { mutableStateOf<Replay?>(null) }
    // Back leaves the mission at once, with no confirmation; in App the exit callback clears both
    // the session and the briefing, so the campaign shows next.
    BackHandler { onExit() }

    // Each command is one synchronous call into the session, and its reply becomes the whole new
    // state, including a refused command, whose reason shows through state.error.
    fun send(command: JSONObject) {
        // Read before the reply replaces state, so the replay is labelled with the turn that just
        // ended: the first END TURN shows "TURN 1 RESOLUTION" while the board moves on to turn 2.
        val ended = state.turn
        val next = BoardState.parse(session.commandJson(command))
        // A refused end of turn carries an error and no new events, so it shows no replay.
        if (command.getString("type") == "endTurn" && next.error == null) replay = Replay(ended, next.lastTurnEvents)
        // Selection is left as it was, so the same node or route stays picked across commands; if
        // the new state has no such id, the matching branch below shows nothing.
        state = next
    }

    // The column scrolls because the header, sections, the fixed-height board and the buttons
    // together can be taller than the screen.
    Column(
        Modifier.fillMaxSize().background(Bg).systemBarsPadding().padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Once the core reports a result, the debrief replaces every control below; the replay of
        // the final turn can still show, because it is composed outside this Column.
        val result = state.result
        if (result != null) Debrief(state, result, store, onExit) else {
            Text(state.name, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("TURN ${state.turn} / ${state.turnLimit} · ${state.phase.uppercase()}", color = Muted,
                fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text("AP ${state.actionPoints} · Trust ${state.trust} · Continuity ${state.continuity} · " +
                "Evidence ${state.evidence} · Credits ${state.credits}", color = Ink, fontSize = 14.sp)
            // Only daily missions show the streak line.
            if (state.daily) Text("Daily streak · ${state.dailyStreak}d", color = Caution, fontSize = 12.sp)
            // The alert, advisory, error and hint lines each appear only while the state carries
            // that value.
            state.alert?.let { Text("ARIA ALERT · $it", color = Threat, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            state.advisory?.let { Text("ARIA · $it", color = Caution, fontSize = 13.sp) }
            state.error?.let { Text(it, color = Threat, fontSize = 13.sp) }
            state.hint?.let { hint ->
                Section {
                    // The hint's priority goes through the same colour mapping as the conditions:
                    // "high" shows red, "medium" amber and "low" green.
                    Text(hint.headline, color = statusColor(hint.priority), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(hint.detail, color = Muted, fontSize = 13.sp)
                }
            }
            // Win and risk rows share one section, and a row's detail is appended only when
            // present, for example "Keep Patient Records safe · lost" in red.
            Section {
                (state.winConditions + state.riskConditions).forEach { row ->
                    Text("${row.label} · ${row.status}" + (row.detail?.let { " · $it" } ?: ""),
                        color = statusColor(row.status), fontSize = 13.sp)
                }
            }
            // The board reports taps as a Selection; a null selection clears the pick and brings
            // back the prompt line.
            BoardDrawing(state, selection) { selection = it }
            when (val picked = selection) {
                is Selection.OfNode -> state.node(picked.id)?.let { node ->
                    Section {
                        Text(node.name, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("${node.type} · ${node.status} · health ${node.health} · suspicion ${node.suspicion}" +
                            if (node.honeypot) " · honeypot" else "", color = Muted, fontSize = 13.sp)
                        node.indicators.forEach { Text("▲ $it", color = Caution, fontSize = 12.sp) }
                        // Node actions send their type plus "node"; the route branch sends the
                        // same type field plus "route", so one send path serves both.
                        Actions(state, onRoute = false) { send(JSONObject().put("type", it.type).put("node", node.id)) }
                    }
                }
                is Selection.OfRoute -> state.route(picked.id)?.let { route ->
                    Section {
                        Text("${state.node(route.from)?.name ?: route.from} — ${state.node(route.to)?.name ?: route.to}",
                            color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // A route that is neither isolated nor monitored reads "open"; one that is
                        // both reads "isolated · monitored".
                        Text(listOfNotNull("isolated".takeIf { route.isolated }, "monitored".takeIf { route.monitored })
                            .ifEmpty { listOf("open") }.joinToString(" · "), color = Muted, fontSize = 13.sp)
                        Actions(state, onRoute = true) { send(JSONObject().put("type", it.type).put("route", route.id)) }
                    }
                }
                null -> Text("Tap a system or a link on the board.", color = Dim, fontSize = 12.sp)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Whether undo is possible is decided by the core through canUndo, not counted
                // here.
                OutlinedButton(onClick = { send(JSONObject().put("type", "undo")) }, enabled = state.canUndo) { Text("Undo") }
                // Surge needs both enough credits and a surge left, while intel needs credits
                // alone; with 5 credits and a surge cost of 3, surge is still disabled once
                // surgesRemaining reaches 0.
                OutlinedButton(
                    onClick = { send(JSONObject().put("type", "surge")) },
                    enabled = state.credits >= state.surgeCost && state.surgesRemaining > 0,
                ) { Text("Surge · ${state.surgeCost} cr") }
                OutlinedButton(
                    onClick = { send(JSONObject().put("type", "intel")) },
                    enabled = state.credits >= state.intelCost,
                ) { Text("Intel · ${state.intelCost} cr") }
            }
            // END TURN is always enabled; a refusal comes back as an error and, per send, opens no
            // replay.
            Button(onClick = { send(JSONObject().put("type", "endTurn")) }, modifier = Modifier.fillMaxWidth()) {
                Text("END TURN", fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            }
        }
    }
    // The replay overlays the screen until its callback sets replay back to null.
    replay?.let { ResolutionReplay(it) { replay = null } }
}

/** One button per node or route action, enabled while the action points cover its cost. */
@Composable
private fun Actions(state: BoardState, onRoute: Boolean, onAction: (Action) -> Unit) {
    // Only actions whose onRoute flag matches the selection are offered, each disabled while the
    // action points fall short: with AP 1, a cost-2 action is disabled and a cost-1 action stays
    // enabled.
    FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Action.entries.filter { it.onRoute == onRoute }.forEach { action ->
            FilledTonalButton(onClick = { onAction(action) }, enabled = state.actionPoints >= action.cost) {
                Text("${action.label} · ${action.cost}", fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun Section(content: @Composable () -> Unit) {
    // Wraps grouped rows in the rounded panel used for the hint, conditions, selection details and
    // results.
    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp)).padding(14.dp)) { content() }
}

/**
 * Shown in place of the board once a result exists; its texts go straight into the caller's
 * Column.
 */
@Composable
private fun Debrief(state: BoardState, result: ResultState, store: ProgressStore, onExit: () -> Unit) {
    // Keyed on the result, so recomposing the debrief never records the same run twice.
    val newBest = remember(result) { store.record(state.missionId, result.score, result.rating) }
    // Ids resolve to node names where the state knows them and otherwise stay raw ids; an empty
    // list prints "none".
    fun names(ids: List<String>) = ids.joinToString(", ") { state.node(it)?.name ?: it }.ifEmpty { "none" }
    Text("DEBRIEF · ${state.name}", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    Text(result.rating.uppercase(), color = ratingColor(result.rating), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    // The NEW BEST mark shows only when store.record returned true for this result.
    Text("Score ${result.score}" + if (newBest) " · NEW BEST" else "", color = Ink, fontSize = 18.sp)
    Section {
        Text("Trust ${result.trust} · Continuity ${result.continuity} · Evidence ${result.evidence}", color = Ink, fontSize = 14.sp)
        Text("Turns used ${result.turnsUsed}", color = Muted, fontSize = 13.sp)
        Text("Compromised: ${names(result.nodesCompromised)}", color = Threat, fontSize = 13.sp)
        Text("Protected: ${names(result.nodesProtected)}", color = Secure, fontSize = 13.sp)
    }
    result.debrief?.let { Text(it, color = Ink, fontSize = 15.sp) }
    Text("Credits earned ${result.creditsEarned}", color = Caution, fontSize = 13.sp)
    Button(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
        Text("BACK TO CAMPAIGN", fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    }
}
