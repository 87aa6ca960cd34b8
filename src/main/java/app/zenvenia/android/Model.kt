/*
 * Reads JSON payloads into model values and Kotlin lists.
 */
package app.zenvenia.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing label or status throws; a missing or empty detail becomes null.
 */
internal fun conditionRow(json: JSONObject): ConditionRow = ConditionRow(
    label = json.getString("label"),
    status = json.getString("status"),
    detail = json.optString("detail").takeIf { it.isNotEmpty() },
)

/**
 * An empty array gives an empty list.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
