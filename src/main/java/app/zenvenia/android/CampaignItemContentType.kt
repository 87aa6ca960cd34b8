/*
 * Maps a list index to the content type of the item there, possibly null.
 */
package app.zenvenia.android

import org.json.JSONObject

class CampaignItemContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : ((Int) -> Any?) {
    override fun invoke(value: Int): Any? = contentType(items[value])
}
