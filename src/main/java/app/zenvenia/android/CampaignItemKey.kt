/*
 * Maps a list index to a key by applying key to that item.
 */
package app.zenvenia.android

import org.json.JSONObject

class CampaignItemKey(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : ((Int) -> Any) {
    override fun invoke(value: Int): Any = key(items[value])
}
