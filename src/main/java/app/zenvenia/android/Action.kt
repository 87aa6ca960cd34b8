/*
 * Defines each player action with its type string, display label, cost, and an onRoute flag.
 */
package app.zenvenia.android

enum class Action(val type: String, val label: String, val cost: Int, val onRoute: Boolean = false) {
    Scan("scan", "Scan", 1),
    Trace("trace", "Trace", 1),
    Patch("patch", "Patch", 2),
    Honeypot("honeypot", "Honeypot", 2),
    Restore("restore", "Restore", 2),
    /**
     * Only Isolate and RestoreLink set onRoute; the others default to false.
     */
    Isolate("isolate", "Isolate", 1, onRoute = true),
    RestoreLink("restoreLink", "Restore Link", 1, onRoute = true),
}
