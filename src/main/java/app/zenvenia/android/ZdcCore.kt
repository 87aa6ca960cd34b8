/*
 * Kotlin front end to the ZDCCore native library, loaded through JNA. Each native call returns a
 * string pointer that take copies and frees, and most results are then parsed as org.json objects
 * or arrays. Session wraps the integer handle from zdc_session_create and routes state reads and
 * commands through it until close.
 */
package app.zenvenia.android

import com.sun.jna.Native
import com.sun.jna.Pointer
import org.json.JSONArray
import org.json.JSONObject

object ZdcCore {
    /**
     * Loaded lazily, so the native library is only bound on the first call that needs it.
     */
    private val lib: ZdcCoreLib by lazy { Native.load("ZDCCore", ZdcCoreLib::class.java) }

    /**
     * The string is copied before the finally block frees it, so the native buffer is released
     * even if decoding throws; a null pointer gives an empty string, which the JSON constructors
     * reject.
     */
    private fun take(pointer: Pointer?): String {
        if (pointer == null) return ""
        try {
            return pointer.getString(0, "UTF-8")
        } finally {
            lib.zdc_free(pointer)
        }
    }

    /** The fixed-seed determinism fingerprint, computed by the core. */
    fun determinismReport(includeLicence: Boolean = false): String =
        take(lib.zdc_determinism_report(if (includeLicence) 1 else 0))

    fun chapter1Briefing(): String = take(lib.zdc_chapter1_briefing())

    /** Every mission available to the campaign. */
    fun missions(): JSONArray = JSONArray(take(lib.zdc_missions()))

    fun campaign(): JSONObject = JSONObject(take(lib.zdc_campaign()))

    fun setStoragePath(path: String) {
        lib.zdc_set_storage_path(path)
    }

    /** The seeded daily-operation payload. */
    fun daily(): JSONObject = JSONObject(take(lib.zdc_daily()))

    /** The structured briefing for a mission. */
    fun briefing(missionId: String): JSONObject = JSONObject(take(lib.zdc_mission_briefing(missionId)))

    /** The core's licence status for [text], "malformed" if the result carries none. */
    fun checkLicense(text: String): String =
        JSONObject(take(lib.zdc_license_check(text))).optString("status", "malformed")

    /**
     * Start a mission session, or null if the core could not create one. Each [Session] owns its own
     * combat state; close via [Session.close] or `use`.
     */
    fun startMission(missionId: String, seed: Long): Session? {
        // A zero handle means the core created no session, so null is returned instead of a
        // Session.
        val h = lib.zdc_session_create(missionId, seed)
        return if (h == 0) null else Session(h)
    }

    class Session(private val handle: Int) : AutoCloseable {
        fun state(): JSONObject = JSONObject(stateJson())
        fun command(command: JSONObject): JSONObject = JSONObject(commandJson(command))

        // Raw-string variants (no JSON round-trip).
        fun stateJson(): String = take(lib.zdc_session_state(handle))
        /**
         * The command is serialised with toString and the core's reply is returned unparsed.
         */
        fun commandJson(command: JSONObject): String = take(lib.zdc_session_command(handle, command.toString()))

        /**
         * Releases the native session; the handle is kept, so the Session must not be used
         * afterwards.
         */
        override fun close() { lib.zdc_session_close(handle) }
    }
}
