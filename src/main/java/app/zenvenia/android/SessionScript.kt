/*
 * Runs a fixed six-turn command script against a CH01_SILENT_WARD session seeded with 4242, then
 * condenses the final state into an fnv1a value plus a few headline fields. Each turn sends scan,
 * trace, then isolate or restore, then endTurn, and only the last reply's JSON is kept. A null
 * from startMission yields the "create failed" text.
 */
package app.zenvenia.android

import org.json.JSONObject

/** Self-check: a seed-fixed command script, fingerprinting the resulting session state. */
fun runSessionScript(): String =
    ZdcCore.startMission("CH01_SILENT_WARD", 4242L)?.use { session ->
        val initial = session.state()
        // Node and route ids are read once from the initial state, so later picks index fixed
        // lists; an empty list would make the modulo below throw.
        val nodeIds = initial.getJSONArray("nodes").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
        val routeIds = initial.getJSONArray("routes").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
        var state = ""
        for (turn in 1..6) {
            // Indices wrap by modulo: with 5 nodes, turn 2 scans nodeIds[2] and traces nodeIds[6 %
            // 5], which is nodeIds[1].
            val n = nodeIds[turn % nodeIds.size]
            val m = nodeIds[(turn * 3) % nodeIds.size]
            state = session.commandJson(JSONObject().put("type", "scan").put("node", n))
            state = session.commandJson(JSONObject().put("type", "trace").put("node", m))
            // Only turn 4 of 1..6 isolates a route, routeIds[4 % size]; every other turn restores
            // nodeIds[turn * 5 % size].
            state = session.commandJson(
                if (turn % 4 == 0) JSONObject().put("type", "isolate").put("route", routeIds[turn % routeIds.size])
                else JSONObject().put("type", "restore").put("node", nodeIds[(turn * 5) % nodeIds.size])
            )
            state = session.commandJson(JSONObject().put("type", "endTurn"))
        }
        // Fingerprint the final state, excluding `credits`.
        val json = JSONObject(state)
        // Removing the credits entry keeps the fingerprint independent of credits; the regex only
        // matches a credits field followed by a comma.
        val fingerprintSource = state.replace(Regex("\"credits\":\\d+,"), "")
        "session ${fnv1a(fingerprintSource)} turn=${json.get("turn")} trust=${json.get("trust")} " +
            "continuity=${json.get("continuity")} evidence=${json.get("evidence")}"
    } ?: "session: create failed"

/** 64-bit FNV-1a over the text's UTF-8 bytes, as 16 hex digits. */
private fun fnv1a(text: String): String {
    var hash = 0xcbf29ce484222325uL
    for (byte in text.toByteArray(Charsets.UTF_8)) hash = (hash xor byte.toUByte().toULong()) * 0x100000001b3uL
    return hash.toString(16).padStart(16, '0')
}
