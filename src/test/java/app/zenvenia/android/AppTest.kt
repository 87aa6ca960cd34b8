/*
 * What the app does as a player meets it: MainActivity started under Robolectric, its kept content
 * run in a Compose desktop test.
 */
package app.zenvenia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Raising the debuggable flag on the shared application before the activity is built means it
     * is already set when the activity starts.
     */
    private fun start(intent: Intent = Intent(), debuggable: Boolean = false): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * The activity's content lambda, which must be non-null after setup, is composed in a desktop
     * test window tall enough for the campaign list.
     */
    private fun MainActivity.play(block: ComposeUiTest.() -> Unit) =
        runDesktopComposeUiTest(width = 600, height = 3000) { setContent { content!!() }; block() }

    @Test
    fun startLogsTheReportsAndShowsTheCampaign() {
        start().play {
            // The "ZDC" log must begin with a "determinism " line and also contain a line
            // beginning "session ".
            val log = ShadowLog.getLogsForTag("ZDC").joinToString("\n") { it.msg }
            assertTrue(log, log.startsWith("determinism ") && "\nsession " in log)
            onNodeWithText("CAMPAIGN").assertExists()
            onNodeWithText("DAILY INCIDENT").assertExists()
            // Fifteen chapter rows, CH01 to CH15, formatted with two digits.
            for (n in 1..15) onNodeWithText("CH%02d".format(n)).assertExists()
            onNodeWithText("TR01").assertExists()
            onNodeWithText("TR02").assertExists()
        }
    }

    @Test
    fun aFreeChapterOrTrainingOpensItsBriefingAndBackReturns() {
        val activity = start()
        val briefing = ZdcCore.briefing("CH01_SILENT_WARD")
        activity.play {
            onNodeWithText("CH01").performClick()
            // Each briefing field, as the core returns it, must appear as text on the briefing
            // screen.
            for (key in listOf("name", "situationReport", "goal", "difficulty")) onNodeWithText(briefing.getString(key)).assertExists()
            onNodeWithText(briefing.getJSONArray("winConditions").getString(0)).assertExists()
            onNodeWithText("8").assertExists()
            // The on-screen back button returns first, then the system back through the App
            // BackHandler; CH02's START OPERATION then reaches a running mission.
            onNodeWithText("\u2039 BACK").performClick()
            onNodeWithText("TR01").performClick()
            onNodeWithText("START OPERATION").assertExists()
            activity.onBackPressed()
            onNodeWithText("CH02").performClick()
            onNodeWithText("START OPERATION").performClick()
            onNodeWithText("END TURN").assertExists()
        }
    }

    @Test
    fun aFullGameChapterOpensTheModalThatLeadsToTheLicence() {
        start().play {
            // Both CH11 and CH15 open the full-game modal: "Not now" closes it, and "Enter
            // licence" leads on to the licence dialog.
            onNodeWithText("CH11").performClick()
            onNodeWithText("Not now").performClick()
            onNodeWithText("This chapter is in the full game").assertDoesNotExist()
            onNodeWithText("CH15").performClick()
            onNodeWithText("Enter licence").performClick()
            onNodeWithText("Unlock the campaign").assertExists()
        }
    }

    @Test
    fun theLicenceDialogRefusesWhatFailsTheCheckAndUnlocksNothing() {
        val activity = start()
        // The clipboard holds a key that fails the check; it must be pasted into the field,
        // refused with the "malformed" message, and the message must clear once the text is
        // edited.
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("licence", "ZDC2AAAA"))
        activity.play {
            onNodeWithText("Enter licence \u2014 unlock the full game").performClick()
            onNodeWithText("Unlock").assertIsNotEnabled()
            onNodeWithText("Paste the licence").performClick()
            onNodeWithText("ZDC2AAAA").assertExists()
            onNodeWithText("Unlock").assertIsEnabled().performClick()
            onNodeWithText(licenceProblem("malformed")).assertExists()
            onNode(hasSetTextAction()).performTextInput("B")
            onNodeWithText(licenceProblem("malformed")).assertDoesNotExist()
            onNodeWithText("Not yet").performClick()
            onNodeWithText("CH11").performClick()
            onNodeWithText("This chapter is in the full game").assertExists()
        }
        // Refusing the key stores no licence, and CH11 stays locked.
        assertNull(ProgressStore(activity).licence())
    }

    @Test
    fun theLicenceLinkOpensTheDialogWithItsKey() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("zdc://licence?key=ZDC2abc"))).play {
            onNodeWithText("Unlock the campaign").assertExists()
            onNodeWithText("ZDC2abc").assertExists()
        }
    }

    @Test
    fun theBuyButtonsOpenTheBuyPage() {
        val activity = start()
        activity.play {
            onNodeWithText("Unlock the full game").performClick()
            onNodeWithText("CH12").performClick()
            onNodeWithText("Buy the full game").performClick()
        }
        // Each of the two buy buttons must have started one VIEW intent for buyUrl;
        // nextStartedActivity hands them back one at a time.
        repeat(2) {
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(buyUrl, started.dataString)
        }
    }

    @Test
    fun theDailyCardOpensTheDailyBriefingAndShowsCompletedOncePlayed() {
        start().play {
            onNodeWithText("New scenario every 24h").assertExists()
            onNodeWithText("DAILY INCIDENT").performClick()
            onNodeWithText("Daily \u00b7 ", substring = true).assertExists()
        }
        // A daily run finished directly through the core with seed 7, with no screen, is enough
        // for a fresh activity to show the card as completed on a one-day streak.
        ZdcCore.startMission("daily", 7L)!!.use { session ->
            while (!session.state().has("result")) session.command(JSONObject().put("type", "endTurn"))
        }
        start().play { onNodeWithText("Completed \u00b7 1d streak \u00b7 next ", substring = true).assertExists() }
    }

    @Test
    fun debugExtrasOpenTheBriefingAndFixTheSeedOnlyInADebuggableApp() {
        val extras = Intent().putExtra("mission", "CH01_SILENT_WARD").putExtra("seed", 42L)
        // Without the debuggable flag the extras are ignored and the campaign shows.
        start(extras).play { onNodeWithText("CAMPAIGN").assertExists() }
        // Only the first game's score is a new best, so that mark is left out of the comparison.
        fun debrief(): List<String> {
            var texts = emptyList<String>()
            start(extras, debuggable = true).play {
                onNodeWithText("START OPERATION").performClick()
                // Ends turns and dismisses each replay, by CONTINUE or SKIP, until the debrief's
                // exit button appears.
                while (onAllNodes(hasText("BACK TO CAMPAIGN")).fetchSemanticsNodes().isEmpty()) {
                    onNodeWithText("END TURN").performClick()
                    onNode(hasText("CONTINUE").or(hasText("SKIP"))).performClick()
                }
                // Collects every text on the debrief screen, with the NEW BEST suffix removed.
                texts = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text.removeSuffix(" · NEW BEST") } }
            }
            return texts
        }
        // Two games alike could still share a seed's outcome by chance: they must end as seed 42 does.
        val seeded = ZdcCore.startMission("CH01_SILENT_WARD", 42L)!!.use { session ->
            var state = session.state()
            while (!state.has("result")) state = session.command(JSONObject().put("type", "endTurn"))
            state.getJSONObject("result")
        }
        val first = debrief()
        // Two debuggable runs must produce the same debrief texts, and those texts must contain
        // the seeded run's score and debrief.
        assertEquals(first, debrief())
        assertTrue(first.toString(), first.containsAll(listOf("Score ${seeded.getInt("score")}", seeded.getString("debrief"))))
    }
}
