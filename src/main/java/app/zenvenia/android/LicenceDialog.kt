/*
 * Shows a dialog where the player enters a licence, checks it on the device through
 * ZdcCore.checkLicense, and either saves it and reports the unlock or shows a readable reason
 * under the field. The typed text and the current problem are two pieces of remembered state.
 * Every edit or paste clears the problem, so the error styling only ever describes text that was
 * actually submitted. Submitting is the only path that saves, and the Unlock button is enabled
 * only while the text is not blank. A small clipboard helper returns null when there is nothing to
 * paste.
 */
package app.zenvenia.android

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps a licence check status to the message shown to the player.
 */
fun licenceProblem(status: String): String = when (status) {
    "malformed" ->
        "That is not a licence. It starts with ZDC1 or ZDC2 and is long; check that all of it was pasted."
    "expired" -> "This licence has expired. Ask whoever issued it for a renewal."
    "unsupported" -> "This licence is for a newer version of the game. Update the app and try again."
    "invalidSignature" ->
        "This licence is not valid. Check that it was copied exactly, with nothing missing or added."
    else -> "This licence could not be checked."
}

/**
 * Asks for the licence; once it checks out, saves it and calls [onUnlocked]. Otherwise the
 * problem is shown under the field.
 */
@Composable
fun LicenceDialog(
    progress: ProgressStore,
    initialText: String = "",
    onDismiss: () -> Unit,
    onUnlocked: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the text across recompositions, so initialText only seeds the first
    // composition and later changes to that argument are ignored.
    val licence = remember { mutableStateOf(initialText) }
    // A null value means no error; it drives both the field's isError flag and the red message
    // below the field.
    val problem = remember { mutableStateOf<String?>(null) }

    fun submit() {
        // The status is compared as a plain string. Anything other than "valid" goes to
        // licenceProblem, which falls back to a generic message for statuses it does not list.
        val status = ZdcCore.checkLicense(licence.value)
        if (status == "valid") {
            // The licence is handed to progress before onUnlocked runs, so the callback comes
            // after the save call.
            progress.saveLicence(licence.value)
            onUnlocked()
        } else {
            // The dialog stays open, and the message stays until the next edit or paste clears it.
            problem.value = licenceProblem(status)
        }
    }

    // Tapping outside the dialog or pressing back calls onDismiss, just like the Not yet button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unlock the campaign") },
        text = {
            Column {
                Text(
                    "Paste the licence from your email to unlock " +
                        "Chapters 11 to 15. It is checked on this phone; nothing is sent anywhere.",
                    fontSize = 13.sp,
                )
                OutlinedTextField(
                    value = licence.value,
                    onValueChange = { licence.value = it; problem.value = null },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    textStyle = TextStyle(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    ),
                    placeholder = { Text("ZDC2...") },
                    isError = problem.value != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                    ),
                    maxLines = 6,
                    minLines = 3,
                )
                // Pasting only fills the field; submitting is still the player's own act.
                TextButton(onClick = {
                    val text = pasted(context) ?: return@TextButton
                    licence.value = text
                    problem.value = null
                }) { Text("Paste the licence") }
                if (buyAvailable) {
                    TextButton(onClick = { openBuyPage(context) }) {
                        Text("Buy the licence")
                    }
                }
                // This message only appears after a failed submit with no edit since.
                problem.value?.let {
                    Text(it, color = Color(0xFFF87171), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = ::submit, enabled = licence.value.isNotBlank()) { Text("Unlock") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not yet") } },
    )
}

/** The clipboard's text, or null if there is nothing usable on it. */
private fun pasted(context: Context): String? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // takeIf skips an empty clip so getItemAt(0) is never called on zero items. coerceToText turns
    // items that are not plain text into text. A null at any step means the paste button leaves
    // the field unchanged.
    return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
}
