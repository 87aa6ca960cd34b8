/*
 * Declares the C functions that JNA binds by name in ZDCCore. Every returned Pointer is a native
 * string that must be passed back to zdc_free, and sessions are addressed by integer handles.
 */
package app.zenvenia.android

import com.sun.jna.Library
import com.sun.jna.Pointer

// Native entry points of the ZDCCore library.

internal interface ZdcCoreLib : Library {
    /**
     * The flag is an Int; ZdcCore passes 1 or 0.
     */
    fun zdc_determinism_report(includeLicence: Int): Pointer?
    fun zdc_chapter1_briefing(): Pointer?
    fun zdc_missions(): Pointer?
    fun zdc_daily(): Pointer?
    fun zdc_mission_briefing(missionId: String): Pointer?
    fun zdc_campaign(): Pointer?
    fun zdc_set_storage_path(path: String?)
    fun zdc_license_check(text: String?): Pointer?
    fun zdc_session_create(missionId: String, seed: Long): Int
    fun zdc_session_state(handle: Int): Pointer?
    fun zdc_session_command(handle: Int, command: String?): Pointer?
    fun zdc_session_close(handle: Int)
    fun zdc_free(pointer: Pointer)
}
