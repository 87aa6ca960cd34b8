/*
 * Chooses one of three screens from two remembered states: an open session wins over a pending
 * briefing, and with neither the campaign shows. Starting from the briefing sets session, and the
 * mission's exit callback clears both states, which returns to the campaign.
 */
package app.zenvenia.android

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Navigates between the campaign, a mission briefing and a running mission. */
@Composable
fun App(store: ProgressStore, startAt: String?, seed: Long?, licenceFromLink: String?) {
    var session by remember { mutableStateOf<ZdcCore.Session?>(null) }
    var briefingFor by remember { mutableStateOf(startAt) }

    when {
        session != null -> {
            val active = session!!
            // Keyed on the session, so it closes that session once it leaves composition, for
            // example after the exit callback sets session to null.
            DisposableEffect(active) { onDispose { active.close() } }
            MissionScreen(active, store) { session = null; briefingFor = null }
        }
        briefingFor != null -> {
            val missionId = briefingFor!!
            BackHandler { briefingFor = null } // back returns the operator to the campaign
            val briefing = ZdcCore.briefing(missionId)
            BriefingScreen(briefing, { briefingFor = null }) {
                session = ZdcCore.startMission(missionId, seed ?: System.nanoTime())
            }
        }
        else -> CampaignScreen(store, licenceFromLink) { briefingFor = it }
    }
}
