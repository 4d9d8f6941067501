/*
 * Calls the launcher's control content provider through ContentResolver.call and checks the reply
 * Bundle of each method. The tests cover listing the catalog and enabled ids, opening a shortcut,
 * editing the enabled set, applying presets, ping, wd_status and unknown methods. Replies carry
 * either an ok flag or comma-joined id lists. One test also reads ShortcutStore directly, so the
 * provider's changes are shown to persist.
 */
package com.jalrano.launcher

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Calls ControlProvider only through the authority that the manifest declares. */
@RunWith(AndroidJUnit4::class)
class ControlProviderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The !! makes a null reply fail with NullPointerException instead of an assertion failure.
     */
    private fun call(method: String, arg: String? = null): Bundle =
        app.contentResolver.call(Uri.parse("content://com.jalrano.launcher.control"), method, arg, null)!!

    /**
     * Drops empty pieces so an empty reply gives an empty set: "" splits to [""], which filters to
     * {}.
     */
    private fun enabled(answer: Bundle) = answer.getString("enabled")!!.split(",").filter { it.isNotEmpty() }.toSet()

    /**
     * Catalog entries are id|label pairs in a fixed order: twelve of them, airplane then wifi
     * first, settings last.
     */
    @Test fun listGivesCatalogAndEnabledIds() {
        call("set", "sound,wifi")
        val answer = call("list")
        val catalog = answer.getString("catalog")!!.split(",")
        assertEquals(12, catalog.size)
        assertEquals(listOf("airplane|Airplane mode", "wifi|Wi-Fi"), catalog.take(2))
        assertEquals("settings|All settings", catalog.last())
        assertEquals(setOf("sound", "wifi"), enabled(answer))
    }

    /**
     * Passing true as the getBoolean default means a reply with no ok key also fails, and the
     * final null shows that neither the unknown id nor the missing argument started an activity.
     */
    @Test fun openStartsTheShortcutOrAnswersFalse() {
        assertTrue(call("open", "wifi").getBoolean("ok"))
        assertEquals("com.android.settings.Settings\$WifiSettingsActivity", shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(call("open", "nope").getBoolean("ok", true))
        assertFalse(call("open").getBoolean("ok", true))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Arguments are trimmed and blank ids are ignored: " wifi " adds wifi, "  " and a null remove
     * change nothing, and set replaces the whole set with {sound, display}.
     */
    @Test fun addRemoveAndSetChangeEnabledIgnoringBlanks() {
        assertEquals(setOf("wifi"), enabled(call("add", " wifi ")))
        assertEquals(setOf("wifi"), enabled(call("add", "  ")))
        assertEquals(setOf("wifi"), enabled(call("remove", null)))
        assertEquals(emptySet<String>(), enabled(call("remove", "wifi")))
        assertEquals(setOf("sound", "display"), enabled(call("set", "sound, ,display,")))
        assertEquals(setOf("sound", "display"), ShortcutStore(app).enabled())
    }

    /**
     * The preset name is echoed back. worker-1 and custom give the same four ids, and an
     * unrecognised name clears everything.
     */
    @Test fun presetsEnableSixFourOrNone() {
        val exit = call("preset", "Exit-node")
        assertEquals("Exit-node", exit.getString("preset"))
        assertEquals(setOf("airplane", "wifi", "developer", "data", "install_unknown", "battery_opt"), enabled(exit))
        assertEquals(setOf("wifi", "developer", "install_unknown", "battery_opt"), enabled(call("preset", "worker-1")))
        assertEquals(setOf("wifi", "developer", "install_unknown", "battery_opt"), enabled(call("preset", "custom")))
        assertEquals(emptySet<String>(), enabled(call("preset", "other")))
    }

    /**
     * wd_status returns the adb_wifi_enabled global setting as a string, "0" while it is unset,
     * and an unknown method answers ok=false.
     */
    @Test fun pingWdStatusAndUnknownMethods() {
        val ping = call("ping")
        assertTrue(ping.getBoolean("ok"))
        assertEquals("com.jalrano.launcher", ping.getString("pkg"))
        assertEquals("0", call("wd_status").getString("value"))
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        assertEquals("1", call("wd_status").getString("value"))
        assertFalse(call("bogus").getBoolean("ok", true))
    }
}
