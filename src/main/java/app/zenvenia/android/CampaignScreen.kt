/*
 * Draws the campaign menu with Jetpack Compose: a daily-incident card, the chapter list, the
 * training scenarios and the licence controls, all built from JSON returned by ZdcCore.
 * CampaignScreen reads the campaign and daily data once, asks the ProgressStore for each entry's
 * rating and score, and decides whether each chapter is playable from its "free" flag or the
 * licence state. Tapping a playable row passes its id, or "daily", to onOpen, and tapping a locked
 * row raises a modal that can lead into LicenceDialog. DailyCard, ProgressDots and ChapterRow only
 * render what they are given, and ratingColor maps stored rating strings to badge colours.
 */
package app.zenvenia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Shared palette: Bg, Dim and Caution are private to this file, while the internal colours are
 * visible to the rest of the module.
 */
private val Bg = Color(0xFF0B0F14)
internal val Panel = Color(0xFF151B23)
internal val Ink = Color(0xFFE6EDF3)
internal val Muted = Color(0xFF8B98A5)
private val Dim = Color(0xFF55616E)
internal val Secure = Color(0xFF34D399)
private val Caution = Color(0xFFFBBF24)

/** Campaign grade colour: gold / silver / bronze, red for failure. */
internal fun ratingColor(rating: String?): Color = when (rating) {
    "gold"    -> Color(0xFFFBBF24)
    "silver"  -> Color(0xFFCBD5E1)
    "bronze"  -> Color(0xFFD08C5B)
    "failure" -> Color(0xFFF87171)
    else      -> Muted
}

/**
 * Holds three pieces of UI state: whether the premium-lock modal is up, whether the licence dialog
 * is up, and a local copy of the licence flag that drives every unlocked check on this screen.
 */
@Composable
fun CampaignScreen(progress: ProgressStore, licenceMessage: String? = null, onOpen: (String) -> Unit) {
    // Chapters and training come from the engine's campaign JSON.
    val campaign = remember { ZdcCore.campaign() }
    // Converts the org.json arrays into Lists so that LazyColumn items() can take them.
    // getJSONArray throws if the key is absent, so the campaign JSON must carry both "chapters"
    // and "training".
    val chapters = remember { campaign.getJSONArray("chapters").let { a -> List(a.length()) { a.getJSONObject(it) } } }
    val training = remember { campaign.getJSONArray("training").let { a -> List(a.length()) { a.getJSONObject(it) } } }

    // True while the "full game" modal is shown; only a tap on a locked chapter row sets it.
    val locked = remember { mutableStateOf(false) }
    // With a licence message and no licence yet, the licence dialog opens at once.
    val enterLicence = remember { mutableStateOf(licenceMessage != null && !progress.isLicensed()) }
    // Copied once from the store, so a licence gained elsewhere is not picked up here. It turns
    // true only through the success callback passed to LicenceDialog, which recomposes the dots,
    // the rows and the footer.
    val licensed = remember { mutableStateOf(progress.isLicensed()) }
    // Remembered without keys, so the played flag, the streak and the countdown stay as they were
    // when the screen was first composed.
    val daily = remember { ZdcCore.daily() }
    val context = LocalContext.current

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .systemBarsPadding(),
    ) {
        Text(
            "CAMPAIGN",
            color = Muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 16.dp),
        )
        // Progress dots: free chapters filled, premium ones dim until unlocked.
        ProgressDots(chapters, licensed.value)
        // Order of entries: daily card, chapters, training header, training scenarios, licence
        // footer, bottom spacer.
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The daily card always opens under the fixed id "daily" rather than an id from the
            // JSON.
            item { DailyCard(daily) { onOpen("daily") } }
            items(chapters) { chapter ->
                val id = chapter.getString("id")
                // A chapter is playable if its JSON marks it free or the game is licensed.
                // Otherwise the tap opens the lock modal instead of calling onOpen.
                val unlocked = chapter.getBoolean("free") || licensed.value
                ChapterRow(chapter, unlocked, progress.bestRating(id), progress.bestScore(id)) {
                    if (unlocked) onOpen(id) else locked.value = true
                }
            }
            // Training scenarios.
            item { Spacer(Modifier.height(8.dp)); Text("TRAINING \u00b7 PRACTICE + CONSEQUENCES ALWAYS ON", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp) }
            items(training) { scenario ->
                val id = scenario.getString("id")
                // Training scenarios are always passed as unlocked, whatever the licence state.
                ChapterRow(scenario, true, progress.bestRating(id), progress.bestScore(id)) { onOpen(id) }
            }
            item {
                // Unlicensed players get the enter-licence button, plus a buy button when
                // buyAvailable is true. Licensed players get a button that reopens the same dialog
                // to view the licence.
                if (!licensed.value) {
                    if (buyAvailable) {
                        FilledTonalButton(
                            onClick = { openBuyPage(context) },
                            modifier = Modifier.padding(top = 10.dp))
                        { Text("Unlock the full game") }
                    }
                    TextButton(onClick = { enterLicence.value = true }) { Text("Enter licence \u2014 unlock the full game") }
                } else TextButton(onClick = { enterLicence.value = true }) { Text("Full game unlocked \u2014 view licence") }
            }
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
    // Premium lock modal.
    if (locked.value) AlertDialog(
        onDismissRequest = { locked.value = false },
        title = { Text("This chapter is in the full game") },
        text = {
            Column {
                // This wording is fixed text and is not derived from the "free" flags in the
                // campaign JSON.
                Text("Chapters 11 to 15 are part of the full game, a one-time unlock. Chapters 1 to 10 are free.")
                if (buyAvailable) {
                    FilledTonalButton(
                        onClick = { openBuyPage(context) },
                        modifier = Modifier.padding(top = 12.dp),
                    ) { Text("Buy the full game") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { locked.value = false; enterLicence.value = true }) { Text("Enter licence") } },
        dismissButton = { TextButton(onClick = { locked.value = false }) { Text("Not now") } },
    )
    // Enter-licence flow.
    if (enterLicence.value) LicenceDialog(progress, licenceMessage ?: "",
        { enterLicence.value = false }, { enterLicence.value = false; licensed.value = true })
}

/** Daily scenario launcher card; once today's incident is played it shows
 *  a countdown to the next one. */
@Composable
internal fun DailyCard(daily: JSONObject, onOpen: () -> Unit) {
    val played = daily.getBoolean("hasPlayedToday")
    val streak = daily.getInt("streak")
    // Played today: the status shows a countdown, with the streak if there is one. Not played: it
    // shows "Ready" with the streak, or a generic line when the streak is zero.
    val status = if (played) {
        val s = daily.getInt("secondsUntilNext")
        val m = maxOf(60, s) // sub-minute remainders still read "1m"
        // The value is still in seconds here. For example, 5400 gives h=1, mm=30, so "1h 30m".
        // 3599 gives h=0, so only "59m". 3600 gives "1h 0m".
        val h = m / 3600; val mm = (m % 3600) / 60
        val left = if (h > 0) "${h}h ${mm}m" else "${mm}m"
        if (streak > 0) "Completed \u00b7 ${streak}d streak \u00b7 next $left" else "Completed \u00b7 next incident in $left"
    } else {
        if (streak > 0) "Ready \u00b7 ${streak}d streak" else "New scenario every 24h"
    }
    Row(
        Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp)).clickable { onOpen() }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box and the title switch from the caution colour with "!" to the muted colour
        // with a tick once today's incident is played.
        Box(
            Modifier.size(44.dp).background((if (played) Muted else Caution).copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(if (played) "\u2713" else "!", color = if (played) Muted else Caution,
            fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text("DAILY INCIDENT", color = if (played) Muted else Caution, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // Show only the part of the name after the first "· ".
            Text(daily.getString("name").substringAfter("\u00b7 ").trim(), color = Ink, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
            Text(status, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

@Composable
private fun ProgressDots(chapters: List<JSONObject>, licensed: Boolean) {
    val total = chapters.size
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws one dot per chapter, with a flexible connector line after every dot except the
        // last. Zero chapters draws nothing, and one chapter draws a lone dot.
        repeat(total) { i ->
            val isFree = chapters[i].getBoolean("free")
            val on = isFree || licensed
            Box(Modifier.size(10.dp).background(if (on) Secure else Dim, CircleShape))
            if (i < total - 1) {
                val next = chapters[i + 1].getBoolean("free")
                // A connector takes its colour from the chapter it leads to. For example, with
                // free, free, premium and no licence, the first line is faded green and the second
                // is dim.
                Box(Modifier.weight(1f).height(1.dp).background(if (next || licensed) Secure.copy(alpha = 0.4f) else Dim))
            }
        }
    }
}

@Composable
internal fun ChapterRow(chapter: JSONObject, unlocked: Boolean, rating: String?, score: Int, onOpen: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Panel, RoundedCornerShape(12.dp))
            .clickable { onOpen() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Number badge
        Box(
            Modifier.size(44.dp).background(if (unlocked) Secure.copy(0.12f) else Bg, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the JSON "number" field, not the row's position in the list.
            Text(chapter.getInt("number").toString(), color = if (unlocked) Secure else Dim, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            // Code and sector tag line; the sector is highlighted once unlocked.
            Row(verticalAlignment = Alignment.Top) {
                Text(chapter.getString("code"), color = Dim, fontSize = 11.sp, letterSpacing = 1.sp)
                Text("  \u00b7  ", color = Dim, fontSize = 11.sp)
                Text(chapter.getString("sector").uppercase(), color = if (unlocked) Caution else Dim, fontSize = 11.sp, letterSpacing = 1.sp)
            }
            Text(chapter.getString("title"), color = if (unlocked) Ink else Dim, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
            Text(chapter.getString("summary"), color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
        }
        // Locked rows show the "FULL GAME" tag in place of any stored rating or score.
        if (!unlocked) {
            Text("FULL GAME", color = Dim, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        } else {
            // No rating means no badge. A score of zero or less hides the number and leaves only
            // the rating word, coloured by ratingColor.
            if (rating != null) Column(horizontalAlignment = Alignment.End) {
                Text(rating.uppercase(), color = ratingColor(rating), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (score > 0) Text(score.toString(), color = Muted, fontSize = 12.sp)
            }
        }
    }
}
