/*
 * Models one snapshot of a mission board decoded from a JSON string, and offers lookups of nodes
 * and routes by id. parse reads required fields with getX calls, which throw a JSONException when
 * a key is missing or has the wrong type. Optional fields use optX calls that fall back to null,
 * false or zero. Nested arrays become lists of NodeState, RouteState, TurnEvent and ConditionRow
 * values through the objects, strings and conditionRow helpers, so the whole board is built in one
 * pass with no shared state.
 */
package app.zenvenia.android

import org.json.JSONObject

data class BoardState(
    val missionId: String, val name: String, val goal: String, val situationReport: String,
    val turn: Int, val turnLimit: Int, val phase: String, val actionPoints: Int,
    val trust: Int, val continuity: Int, val evidence: String, val canUndo: Boolean,
    val nodes: List<NodeState>, val routes: List<RouteState>,
    val layout: Map<String, Pair<Float, Float>>, // raw coordinates divided by 1000
    val lastTurnEvents: List<TurnEvent>, val winConditions: List<ConditionRow>,
    val riskConditions: List<ConditionRow>, val hint: HintState?,
    val alert: String?, val advisory: String?, val error: String?,
    val daily: Boolean, val dailyStreak: Int, val result: ResultState?,
    val credits: Int, val surgeCost: Int, val intelCost: Int,
    val surgesRemaining: Int, val recoveryBonus: Int,
    val intelPosition: String?, val intelFootholds: List<String>
) {
    /**
     * Linear scan that returns the first node whose id matches, or null when none does; if ids
     * repeat, only the first is ever returned.
     */
    fun node(id: String) = nodes.firstOrNull { it.id == id }
    /**
     * Same first-match-or-null scan, over routes.
     */
    fun route(id: String) = routes.firstOrNull { it.id == id }

    companion object {
        fun parse(json: String): BoardState {
            val root = JSONObject(json)

            val lay = root.getJSONObject("layout")
            val layout = mutableMapOf<String, Pair<Float, Float>>()
            // Each layout key maps to an array whose first two integers are scaled down by 1000,
            // so [250, 730] becomes (0.25f, 0.73f). Later elements are ignored, and a key missing
            // an element throws.
            lay.keys().forEach { key ->
                val arr = lay.getJSONArray(key)
                layout[key] = (arr.getInt(0) / 1000f) to (arr.getInt(1) / 1000f)
            }

            // Hint and result are optional objects; when either is absent, the matching property
            // ends up null.
            val hintJson = root.optJSONObject("hint")
            val resultJson = root.optJSONObject("result")

            return BoardState(
                missionId = root.getString("missionID"), name = root.getString("name"),
                goal = root.getString("goal"), situationReport = root.getString("situationReport"),
                turn = root.getInt("turn"), turnLimit = root.getInt("turnLimit"),
                phase = root.getString("phase"), actionPoints = root.getInt("actionPoints"),
                trust = root.getInt("trust"), continuity = root.getInt("continuity"),
                evidence = root.getString("evidence"), canUndo = root.getBoolean("canUndo"),
                nodes = root.getJSONArray("nodes").objects().map {
                    NodeState(
                        it.getString("id"), it.getString("name"), it.getString("type"),
                        it.getString("status"), it.getInt("health"), it.getInt("suspicion"),
                        it.getBoolean("honeypot"), it.getJSONArray("indicators").strings()
                    )
                },
                routes = root.getJSONArray("routes").objects().map {
                    RouteState(
                        it.getString("id"), it.getString("from"), it.getString("to"),
                        it.getBoolean("isolated"), it.getBoolean("monitored")
                    )
                },
                layout = layout,
                lastTurnEvents = root.getJSONArray("lastTurnEvents").objects().map {
                    TurnEvent(
                        it.getString("text"), it.getBoolean("escalation"),
                        it.getString("kind")
                    )
                },
                winConditions = root.getJSONArray("winConditions").objects().map(::conditionRow),
                riskConditions = root.getJSONArray("riskConditions").objects().map(::conditionRow),
                hint = hintJson?.let {
                    HintState(
                        it.getString("priority"), it.getString("headline"), it.getString("detail")
                    )
                },
                alert = root.optString("ariaAlert").ifEmpty { null },
                advisory = root.optString("ariaAdvisory").ifEmpty { null },
                error = root.optString("error").ifEmpty { null },
                daily = root.optBoolean("daily"), dailyStreak = root.optInt("dailyStreak"),
                credits = root.optInt("credits"), surgeCost = root.optInt("surgeCost"),
                intelCost = root.optInt("intelCost"),
                surgesRemaining = root.optInt("surgesRemaining"),
                recoveryBonus = root.optInt("recoveryBonus"),
                intelPosition = root.optJSONObject("intel")?.getString("position"),
                intelFootholds = root.optJSONObject("intel")?.getJSONArray("footholds")?.strings()
                    ?: emptyList(),
                result = resultJson?.let {
                    // Within a result, debrief and creditsEarned are optional (null and 0 when
                    // missing), while every other field must be present.
                    ResultState(
                        it.getString("rating"), it.getBoolean("isFailure"),
                        it.getInt("score"), it.getInt("trust"), it.getInt("continuity"),
                        it.getString("evidence"), it.getInt("turnsUsed"),
                        it.getJSONArray("nodesCompromised").strings(),
                        it.getJSONArray("nodesProtected").strings(),
                        it.optString("debrief").ifEmpty { null },
                        it.optInt("creditsEarned")
                    )
                }
            )
        }
    }
}
