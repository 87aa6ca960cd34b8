/*
 * Plays chapter 1 through the app as it starts: MainActivity under Robolectric opens the briefing
 * from the debug extras, START OPERATION opens MissionScreen on the native core, and the board is
 * tapped where boardDrawingPosition puts a node or a route's middle.
 */
package app.zenvenia.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MissionScreenTest {
    /**
     * Must match the mission and seed passed in the intent below, or the taps would aim at another
     * layout.
     */
    private val mission = "CH01_SILENT_WARD"
    // The same mission and seed as the app's session, read here for its layout and ids.
    private val board = ZdcCore.startMission(mission, 42L)!!.use { BoardState.parse(it.stateJson()) }

    // The activity whose content shows; one that a configuration change recreates replaces it.
    private val shown = mutableStateOf<MainActivity?>(null)

    /** Starts with [wallet] credits in the core's store when given, as a player who earned them. */
    private fun play(wallet: Int? = null, block: DesktopComposeUiTest.(ActivityController<MainActivity>) -> Unit) {
        // The wallet file is written before the activity starts, so the core reads those credits
        // when the mission opens.
        val app = RuntimeEnvironment.getApplication()
        wallet?.let { File(app.filesDir, "zdc-sync.json").writeText("""{"credits":$it,"lastDaily":-1,"streak":0}""") }
        // Without the debuggable flag the mission and seed extras are ignored, and START OPERATION
        // would never show.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java).putExtra("mission", mission).putExtra("seed", 42L)
        // setup takes the activity through its start-up, so its content is set before it is
        // composed.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shown.value = controller.get()
        // Each test body starts inside a running mission, because START OPERATION is pressed
        // first.
        runDesktopComposeUiTest(600, 2400) {
            // Keyed on the activity, so a recreated one starts a composition of its own, as on a device.
            setContent { key(shown.value) { shown.value!!.content!!() } }
            onNodeWithText("START OPERATION").performClick()
            block(controller)
        }
    }

    /**
     * The pad here must equal BoardDrawing's 32 dp, and the size is the board node's measured
     * size, so the offset matches the spot where the glyph is drawn.
     */
    private fun DesktopComposeUiTest.tap(at: (Float, IntSize) -> Offset) {
        val node = onNodeWithTag("board")
        val pad = with(density) { 32.dp.toPx() }
        val size = node.fetchSemanticsNode().size
        node.performTouchInput { click(at(pad, size)) }
    }

    @Test
    fun aTappedNodeIsScannedWhileItsPointsLast() = play {
        // Uses the first node whose type is not "external".
        val node = board.nodes.first { it.type != "external" }
        tap { pad, size -> boardDrawingPosition(board, pad, size, node.id)!! }
        onNodeWithText("suspicion", substring = true).assertExists()
        // Each Scan costs 1 AP: starting from 4, one scan leaves 3 and two more leave 1, where the
        // cost-2 Patch is disabled and Scan is still enabled.
        onNodeWithText("Scan · 1").performClick()
        onNodeWithText("AP ${board.actionPoints - 1} ·", substring = true).assertExists()
        repeat(board.actionPoints - 2) { onNodeWithText("Scan · 1").performClick() }
        onNodeWithText("AP 1 ·", substring = true).assertExists()
        onNodeWithText("Patch · 2").assertIsNotEnabled()
        onNodeWithText("Scan · 1").assertIsEnabled()
    }

    @Test
    fun aTappedRouteIsIsolatedAndBackLeaves() = play { controller ->
        // A route whose middle lies clear of every node, so the tap falls to the route.
        board.routes.first { r ->
            tap { pad, size ->
                (boardDrawingPosition(board, pad, size, r.from)!! + boardDrawingPosition(board, pad, size, r.to)!!) / 2f
            }
            onAllNodesWithText("Isolate · 1").fetchSemanticsNodes().isNotEmpty()
        }
        // The chosen route starts neither isolated nor monitored, so it reads "open"; after
        // Isolate it reads "isolated" and costs 1 AP.
        onNodeWithText("open").assertExists()
        onNodeWithText("Isolate · 1").performClick()
        onNodeWithText("isolated").assertExists()
        onNodeWithText("AP ${board.actionPoints - 1} ·", substring = true).assertExists()
        // System back from the mission, run on the UI thread, returns to the campaign.
        runOnUiThread { controller.get().onBackPressed() }
        onNodeWithText("CAMPAIGN").assertExists()
    }

    @Test
    fun turningTheScreenKeepsTheMissionInPlay() = play { controller ->
        onNodeWithText("END TURN").performClick()
        onNode(hasText("CONTINUE") or hasText("SKIP")).performClick()
        val app = RuntimeEnvironment.getApplication()
        controller.configurationChange(
            Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The recreated activity replaces the shown one, so the key above starts a new composition
        // from its content.
        shown.value = controller.get()
        // The mission is still on turn 2 after recreation, and ending that turn replays turn 2.
        onNodeWithText("TURN 2 / ${board.turnLimit}", substring = true).assertExists()
        onNodeWithText("END TURN").performClick()
        onNodeWithText("TURN 2 RESOLUTION").assertExists()
    }

    @Test
    fun endingTurnsShowsReplaysThenTheDebriefRecordsTheBest() = play {
        onNodeWithText("END TURN").performClick()
        onNodeWithText("TURN 1 RESOLUTION").assertExists()
        // Dismisses each replay, then stops once the debrief's exit button is present, or else
        // ends another turn.
        while (true) {
            onNode(hasText("CONTINUE") or hasText("SKIP")).performClick()
            if (onAllNodes(hasText("BACK TO CAMPAIGN")).fetchSemanticsNodes().isNotEmpty()) break
            onNodeWithText("END TURN").performClick()
        }
        val store = ProgressStore(RuntimeEnvironment.getApplication())
        // The debrief must show the best score and rating just stored, with the NEW BEST mark
        // expected only when that score is above zero.
        val score = store.bestScore(mission)
        val rating = store.bestRating(mission)!!
        onNodeWithText(rating.uppercase()).assertExists()
        onNodeWithText("Score $score" + if (score > 0) " · NEW BEST" else "").assertExists()
        onNodeWithText("BACK TO CAMPAIGN").performClick()
        onNodeWithText("CAMPAIGN").assertExists()
        // The chapter's campaign row now shows that best rating and score.
        onNodeWithText(rating.uppercase()).assertExists()
        onNodeWithText("$score").assertExists()
    }

    @Test
    fun surgeAndIntelSpendTheWalletWhileItCoversThemAndUndoGivesItBack() = play(wallet = 8) {
        val ap = board.actionPoints
        fun meters(points: Int, credits: Int) =
            onNodeWithText("AP $points · Trust 100 · Continuity 100 · Evidence none · Credits $credits").assertExists()
        meters(ap, 8)
        onNodeWithText("Undo").assertIsNotEnabled()
        onNodeWithText("Surge · 3 cr").performClick()
        meters(ap + 2, 5)
        onNodeWithText("Surge · 3 cr").assertIsNotEnabled()
        onNodeWithText("Intel · 2 cr").performClick()
        meters(ap + 2, 3)
        onNodeWithText("Intel · 2 cr").performClick()
        meters(ap + 2, 1)
        onNodeWithText("Intel · 2 cr").assertIsNotEnabled()
        // Three undos reverse the surge and both intels, restoring the starting AP and 8 credits
        // and disabling undo again.
        repeat(3) { onNodeWithText("Undo").performClick() }
        meters(ap, 8)
        onNodeWithText("Undo").assertIsNotEnabled()
        onNodeWithText("Surge · 3 cr").assertIsEnabled()
    }

    @Test
    fun theHintAndConditionsShowAndAnAriaAlertOnceTheIntruderReachesTheTarget() = play {
        // Each condition row is rebuilt as label · status · detail, the same format MissionScreen
        // uses.
        onNodeWithText(board.hint!!.headline).assertExists()
        for (row in board.winConditions + board.riskConditions)
            onNodeWithText(listOfNotNull(row.label, row.status, row.detail).joinToString(" · ")).assertExists()
        // Ends turns until an ARIA alert appears, then expects the intruder to have reached
        // Patient Records and that condition to read lost.
        while (onAllNodesWithText("ARIA ALERT", substring = true).fetchSemanticsNodes().isEmpty()) {
            onNodeWithText("END TURN").performClick()
            onNode(hasText("CONTINUE") or hasText("SKIP")).performClick()
        }
        onNodeWithText("ARIA ALERT · The intruder reached Patient Records.").assertExists()
        onNodeWithText("Keep Patient Records safe · lost", substring = true).assertExists()
    }
}
