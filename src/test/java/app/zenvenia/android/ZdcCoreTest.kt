/*
 * The native core through ZdcCore as the app calls it. Each storage test names its own file first,
 * as one native library serves every test in the JVM.
 */
package app.zenvenia.android

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZdcCoreTest {
    /**
     * TemporaryFolder gives each test a fresh directory, so the wallet files that store() names
     * never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Whole days since the epoch in UTC, by integer division of milliseconds by a day's
     * 86,400,000. The daily mission index and the stored lastDaily values below are compared
     * against it.
     */
    private val today = System.currentTimeMillis() / 86_400_000
    private val ch1 = "CH01_SILENT_WARD"

    /**
     * Writes the file only when text is given, so store("x.json") leaves no file and the core
     * starts from an empty wallet. It then points the native storage at the file before any
     * session opens.
     */
    private fun store(name: String, text: String? = null): File =
        File(tmp.root, name).apply { text?.let { writeText(it) }; ZdcCore.setStoragePath(path) }

    /**
     * putOpt drops null values, so a command carries a node or route key only when one is passed.
     */
    private fun ZdcCore.Session.cmd(type: String, node: String? = null, route: String? = null) =
        commandJson(JSONObject().put("type", type).putOpt("node", node).putOpt("route", route))

    /** Scans the most suspicious node, restores it if confirmed, then ends the turn. */
    private fun ZdcCore.Session.defendTurn(): BoardState {
        // Skips the first node listed and picks the highest suspicion among the rest; maxBy throws
        // if no other node remains.
        val id = BoardState.parse(stateJson()).nodes.drop(1).maxBy { it.suspicion }.id
        // Spends the restore only when the scan shows the node compromised.
        if (BoardState.parse(cmd("scan", id)).node(id)!!.status == "compromised") cmd("restore", id)
        return BoardState.parse(cmd("endTurn"))
    }

    /**
     * Loops until the board carries a result; with defend false every turn is ended at once, with
     * no actions.
     */
    private fun ZdcCore.Session.toEnd(defend: Boolean): ResultState {
        var b = BoardState.parse(stateJson())
        while (b.result == null) b = if (defend) defendTurn() else BoardState.parse(cmd("endTurn"))
        return b.result
    }

    /**
     * Reads the stored wallet through a throwaway session, which use closes again.
     */
    private fun credits() = ZdcCore.startMission(ch1, 1)!!.use { it.state().getInt("credits") }

    @Test
    fun theCampaignListsFifteenChaptersAndTwoFreeTrainings() {
        val chapters = ZdcCore.campaign().getJSONArray("chapters")
        val training = ZdcCore.campaign().getJSONArray("training")
        // Chapters come numbered 1 to 15 in order, and only the first ten are free.
        assertEquals((1..15).toList(), List(chapters.length()) { chapters.getJSONObject(it).getInt("number") })
        assertEquals((1..15).map { it <= 10 }, List(15) { chapters.getJSONObject(it).getBoolean("free") })
        assertEquals(listOf("TR01" to true, "TR02" to true),
            List(training.length()) { training.getJSONObject(it).let { t -> t.getString("code") to t.getBoolean("free") } })
        // missions() is the chapters followed by the trainings in one array: dropLast removes the
        // chapters' "]" and drop removes the trainings' "[".
        assertEquals(ZdcCore.missions().toString(), chapters.toString().dropLast(1) + "," + training.toString().drop(1))
    }

    @Test
    fun briefingsAndTheDailyCarryWhatTheScreensReadAndUnknownIdsAreRefused() {
        for (id in listOf(ch1, "daily")) {
            val b = ZdcCore.briefing(id)
            for (key in listOf("name", "situationReport", "goal", "difficulty")) assertTrue(b.getString(key).isNotBlank())
            assertEquals(3, b.getJSONArray("winConditions").length())
            assertTrue(b.getInt("turnLimit") in 7..12 && b.getInt("actionPoints") in 3..5)
        }
        assertEquals(8, ZdcCore.briefing(ch1).getInt("turnLimit"))
        val daily = ZdcCore.daily()
        // The daily borrows the mission at today mod 10; day 19000, for example, gives index 0.
        val todays = ZdcCore.missions().getJSONObject((today % 10).toInt()).getString("name")
        assertEquals("Daily \u00b7 $todays", daily.getString("name"))
        assertEquals(daily.getString("name"), ZdcCore.briefing("daily").getString("name"))
        assertTrue(daily.getInt("secondsUntilNext") in 1..86_400)
        assertTrue(ZdcCore.briefing("CH99_NOWHERE").has("error"))
        assertNull(ZdcCore.startMission("CH99_NOWHERE", 1))
    }

    @Test
    fun aSessionAnswersEachActionRefusesWhatItMustAndUndoes() {
        // The stored wallet starts at 9 credits, so each spend below shows in the credits figure.
        store("actions.json", """{"credits":9,"lastDaily":-1,"streak":0}""")
        ZdcCore.startMission(ch1, 42)!!.use { s ->
            val noError = Regex(",\"error\":\"[^\"]*\"")
            // A refusal must report an error and leave every other part of the state as it was.
            fun refused(command: String) {
                val before = s.stateJson().replace(noError, "")
                val reply = s.commandJson(JSONObject(command))
                assertNotNull(BoardState.parse(reply).error)
                assertEquals(before, reply.replace(noError, ""))
            }
            refused("""{"type":"undo"}""")
            refused("""{"type":"restore","node":"internet"}""")
            // A surge carrying an extra n field is refused, while the plain surge below is
            // accepted.
            refused("""{"type":"surge","n":1}""")
            var b = BoardState.parse(s.cmd("surge"))
            // The surge costs 3 credits here (9 to 6) and uses up the only surge.
            assertEquals(listOf(6, 6, 0), listOf(b.actionPoints, b.credits, b.surgesRemaining))
            b = BoardState.parse(s.cmd("scan", "nurse"))
            assertEquals(listOf("normal", 5), listOf(b.node("nurse")!!.status, b.actionPoints))
            b = BoardState.parse(s.cmd("trace", "nurse"))
            assertTrue(b.routes.all { it.monitored == ("nurse" in listOf(it.from, it.to)) })
            b = BoardState.parse(s.cmd("patch", "ehr"))
            assertEquals("patched", b.node("ehr")!!.status)
            b = BoardState.parse(s.cmd("honeypot", "pacs"))
            // The honeypot spends the last action point, and the scan refused next comes with none
            // left.
            assertEquals(listOf(true, 0), listOf(b.node("pacs")!!.honeypot, b.actionPoints))
            refused("""{"type":"scan","node":"vpn"}""")
            b = BoardState.parse(s.cmd("endTurn"))
            // Ending the turn moves to turn 2 and clears the undo history.
            assertEquals(listOf(null, 2, false), listOf(b.error, b.turn, b.canUndo))
            b = BoardState.parse(s.cmd("restore", "hl7"))
            assertEquals(listOf("restored", 100, 95, 2), b.node("hl7")!!.let { listOf(it.status, it.health, b.continuity, b.actionPoints) })
            assertTrue(BoardState.parse(s.cmd("isolate", route = "vpn-nurse")).route("vpn-nurse")!!.isolated)
            b = BoardState.parse(s.cmd("restoreLink", route = "vpn-nurse"))
            assertEquals(false to 0, b.route("vpn-nurse")!!.isolated to b.actionPoints)
            val before = s.stateJson()
            b = BoardState.parse(s.cmd("intel"))
            assertEquals(4, b.credits)
            assertTrue("internet" in b.intelFootholds && b.intelPosition != null)
            // Undo returns the exact text from before intel, including the 2 credits it cost (4
            // back to 6).
            assertEquals(before, s.cmd("undo"))
            // The stored wallet agrees with the undone spend, read back through a new session.
            assertEquals(6, credits())
        }
    }

    @Test
    fun endTurnResolvesAndTheEndPaysTheWallet() {
        // No file exists yet, so the wallet starts at 0 and holds only what this mission pays.
        val file = store("wallet.json")
        ZdcCore.startMission(ch1, 42)!!.use { s ->
            s.cmd("scan", "vpn")
            val b = BoardState.parse(s.cmd("endTurn"))
            assertEquals(listOf(2, 4), listOf(b.turn, b.actionPoints))
            assertTrue(b.lastTurnEvents.isNotEmpty())
            val result = s.toEnd(defend = true)
            assertTrue(!result.isFailure && result.rating in listOf("gold", "silver", "bronze"))
            assertTrue(result.creditsEarned > 0)
            // Once a result is set, further commands are refused.
            assertNotNull(BoardState.parse(s.cmd("endTurn")).error)
            // Switching to another empty file shows 0. Switching back shows exactly the credits
            // earned, so the payment was written to wallet.json.
            store("other.json")
            assertEquals(0, credits())
            ZdcCore.setStoragePath(file.path)
            assertEquals(result.creditsEarned, credits())
        }
    }

    @Test
    fun theDailyStreakCountsConsecutiveDays() {
        // Seed 3, with every turn ended and nothing defended.
        fun finishDaily() = ZdcCore.startMission("daily", 3)!!.use { it.toEnd(defend = false) }
        fun day() = ZdcCore.daily().let { it.getBoolean("hasPlayedToday") to it.getInt("streak") }
        store("first.json")
        finishDaily()
        assertEquals(true to 1, day())
        // A daily finished yesterday with streak 4 reads as not yet played today, keeping 4;
        // finishing one makes it 5.
        store("yesterday.json", """{"credits":0,"lastDaily":${today - 1},"streak":4}""")
        assertEquals(false to 4, day())
        finishDaily()
        assertEquals(true to 5, day())
        // A second finish on the same day leaves the streak at 5.
        finishDaily()
        assertEquals(true to 5, day())
        // A two-day gap reads as streak 0 before anything is played.
        store("missed.json", """{"credits":0,"lastDaily":${today - 2},"streak":4}""")
        assertEquals(false to 0, day())
    }

    @Test
    fun oneSeedGivesOneGameAndTheReportIsStableAndChangesNoStoredData() {
        val text = """{"credits":7,"lastDaily":$today,"streak":2}"""
        val file = store("report.json", text)
        // Four defended turns with seed 9; the resulting state text must match across runs.
        fun game() = ZdcCore.startMission(ch1, 9)!!.use { s -> repeat(4) { s.defendTurn() }; s.stateJson() }
        val first = game()
        val report = ZdcCore.determinismReport()
        // Sixteen hex digits, and missions=17, which is the 15 chapters plus the 2 trainings.
        assertTrue(report, Regex("determinism [0-9a-f]{16} missions=17").matches(report))
        assertEquals(report, ZdcCore.determinismReport())
        // Passing true appends the licence probe outcomes on a second line.
        assertEquals("$report\nlicence probes: malformed unsupported invalidSignature", ZdcCore.determinismReport(true))
        assertEquals(first, game())
        // Neither the report nor the games change the stored file.
        assertEquals(text, file.readText())
    }

    @Test
    fun theLicenceCheckRefusesWhatIsNotASignedLicence() {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val data = b64.encodeToString(ByteArray(80))
        // A blank text, a wrong prefix and a body cut to 20 characters are each malformed.
        for (text in listOf("  ", "ZDX2$data", "ZDC2" + data.take(20)))
            assertEquals(text, "malformed", ZdcCore.checkLicense(text))
        // Leading space is tolerated. The ZDC9 prefix is then recognised but unsupported.
        assertEquals("unsupported", ZdcCore.checkLicense(" ZDC9$data"))
        val unsigned = "2099-01-01 someone".toByteArray() + ByteArray(64)
        // A well-formed but unsigned body, with a trailing newline, reaches the signature check
        // and fails there.
        assertEquals("invalidSignature", ZdcCore.checkLicense("ZDC2" + b64.encodeToString(unsigned) + "\n"))
    }
}
