package app.zenvenia.android

/** Read-only state of one canvas node as the engine reports it. */
data class NodeState(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val health: Int,
    val suspicion: Int,
    val honeypot: Boolean,
    val indicators: List<String>,
)
