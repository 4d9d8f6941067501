/*
 * Runs MainActivity under Robolectric with an empty Compose rule, puts fake launchable activities
 * into LauncherApps and reads the home list's semantics. It checks sections, ordering, search,
 * favorites, the app sheet, shortcut chips, the settings screens, the home-role banner and live
 * package changes. RecordingLauncherApps replaces the LauncherApps shadow, so launches and
 * app-info requests land in static lists that clear() empties before each test. PinStore,
 * UsageStore and ShortcutStore are seeded before start(), so the first load reads them. items()
 * flattens each list child's texts into one string, so a whole chip row compares as one item.
 */
package com.jalrano.launcher

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.common.collect.Multimap
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowRoleManager

/** ShadowLauncherApps keeps no launches and has no app details: this one records both. */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    /**
     * Records the component and user instead of starting anything, so tests compare the list
     * directly.
     */
    @Implementation
    protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        started += component to user
    }

    /**
     * Records app-info requests the same way, for the app sheet's App info action.
     */
    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        details += component to user
    }

    companion object {
        val started = mutableListOf<Pair<ComponentName, UserHandle>>()
        val details = mutableListOf<Pair<ComponentName, UserHandle>>()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingLauncherApps::class], qualifiers = "w400dp-h2400dp")
class HomeScreenTest {
    // Effects run on a queued test dispatcher, so that a load resumes on the main thread as it does on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val launcherApps = ctx.getSystemService(LauncherApps::class.java)
    /**
     * The profile that addApp and start use when no user is given.
     */
    private val me = Process.myUserHandle()
    /**
     * Matches any node whose text is two digits, a colon and two digits, which is how tests find
     * and click the clock.
     */
    private val clock = SemanticsMatcher("clock") { n ->
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d\\d:\\d\\d").matches(it.text) }
    }
    /**
     * Assigned only in start(); every test calls start(), or close() would throw on the
     * uninitialised lateinit.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun clear() {
        RecordingLauncherApps.started.clear()
        RecordingLauncherApps.details.clear()
    }

    @After fun close() = scenario.close()

    /** Puts a launchable activity on the device. Under LEGACY graphics its label is its package name. */
    private fun addApp(pkg: String, user: UserHandle = me) {
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val info = LauncherActivityInfo::class.java
            .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
            .apply { isAccessible = true }
            .newInstance(ctx, LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user))
        shadowOf(launcherApps).addActivity(user, info)
    }

    /**
     * Apps are added before launch so the first load sees them. whileLoading runs before
     * autoAdvance is turned on, so a test that paused the clock can inspect the loading state.
     */
    private fun start(vararg pkgs: String, whileLoading: () -> Unit = {}) {
        pkgs.forEach { addApp(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        whileLoading()
        // Must come after whileLoading: turning it on earlier would let the load finish before the
        // loading checks run.
        rule.mainClock.autoAdvance = true
        // Waits up to 10 000 ms for the ALL APPS header, the sign that the app list has loaded.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("ALL APPS").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The texts of the home list's items, top to bottom. */
    private fun items(): List<String> {
        // Lets pending composition settle so the list reflects the latest state changes.
        rule.waitForIdle()
        fun SemanticsNode.texts(): List<String> =
            config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + children.flatMap { it.texts() }
        // The scrollable list is the node with a scroll-to-index action. Each child's own and
        // descendant texts are joined with spaces, so a chip row reads as "Airplane mode Wi-Fi All
        // settings".
        return rule.onNode(hasScrollToIndexAction()).onChildren().fetchSemanticsNodes().map { it.texts().joinToString(" ") }
    }

    /**
     * The last match is taken because a label can appear both under favorites and under all apps,
     * and all apps comes lower in the list.
     */
    private fun longPress(label: String) = rule.onAllNodesWithText(label).onLast().performTouchInput { longClick() }

    /**
     * Reading nextStartedActivity consumes it, so each call returns the next launch, or null when
     * there is none.
     */
    private fun started(): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /**
     * With the clock paused, the indeterminate progress indicator is still showing and the ALL
     * APPS header is absent during whileLoading.
     */
    @Test fun startShowsClockDateSearchAndAllApps() {
        rule.mainClock.autoAdvance = false
        start("Camera", "Calendar", "browser") {
            rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).assertExists()
            rule.onNodeWithText("ALL APPS").assertDoesNotExist()
        }
        println(rule.onRoot().printToString())
        rule.onNode(hasText("Search apps") and hasSetTextAction()).assertExists()
        val header = items().first()
        // The header row joins the clock and the date: two-digit time, a word, a comma, a number
        // and a word.
        assertTrue(header, Regex("\\d\\d:\\d\\d \\w+, \\d+ \\w+").matches(header))
        // Labels sort ignoring case: browser, Calendar, Camera.
        assertEquals(listOf("ALL APPS", "browser", "Calendar", "Camera"), items().drop(1))
    }

    /**
     * Two Maps rows remain, one per profile: the main profile's Maps is added twice but listed
     * once, and the launcher's own package is left out.
     */
    @Test fun appListCoversEveryProfileWithoutSelfOrDuplicates() {
        val work = UserHandle.of(10)
        shadowOf(ctx.getSystemService(UserManager::class.java)).addUserProfile(work)
        addApp("Maps", work)
        addApp(ctx.packageName)
        addApp("Maps")
        start("alpha", "Maps", "Beta")
        assertEquals(listOf("ALL APPS", "alpha", "Beta", "Maps", "Maps"), items().drop(1))
    }

    /**
     * The tap launches through LauncherApps and records a use, which makes Notes a favorite.
     * Clicking the first Notes, the favorite, brings its count to 2.
     */
    @Test fun tapLaunchesAndCountsTheApp() {
        start("Notes")
        rule.onNodeWithText("Notes").performClick()
        assertEquals(listOf(ComponentName("Notes", "Notes.Main") to me), RecordingLauncherApps.started)
        assertEquals(listOf("FAVORITES", "Notes", "ALL APPS", "Notes"), items().drop(1))
        rule.onAllNodesWithText("Notes")[0].performClick()
        assertEquals(2, UsageStore(ctx).counts()["Notes"])
    }

    /**
     * "  ALP " is trimmed and matched against labels ignoring case, so Alpine and Calpol match and
     * Zed does not, and only a RESULTS section shows. A blank query restores shortcuts, favorites
     * and all apps.
     */
    @Test fun searchFiltersByTrimmedLabelIgnoringCase() {
        ShortcutStore(ctx).set(setOf("wifi"))
        UsageStore(ctx).increment("Alpine")
        start("Alpine", "Calpol", "Zed")
        rule.onNode(hasSetTextAction()).performTextReplacement("  ALP ")
        assertEquals(listOf("RESULTS", "Alpine", "Calpol"), items().drop(1))
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        assertEquals(listOf("SHORTCUTS", "Wi-Fi", "FAVORITES", "Alpine", "ALL APPS", "Alpine", "Calpol", "Zed"), items().drop(1))
    }

    /**
     * Pinned apps come first, A to Z (Pa, Pb), then unpinned apps by count, highest first: U2 5,
     * U5 4, U3 3, U4 2. U1 with 1 misses the six-slot limit, and X has no uses.
     */
    @Test fun favoritesArePinnedAToZThenMostUsedAtMostSix() {
        listOf("Pb", "Pa").forEach { PinStore(ctx).toggle(it) }
        val usage = UsageStore(ctx)
        listOf("U1" to 1, "U2" to 5, "U3" to 3, "U4" to 2, "U5" to 4).forEach { (p, n) -> repeat(n) { usage.increment(p) } }
        start("Pa", "Pb", "U1", "U2", "U3", "U4", "U5", "X")
        assertEquals(listOf("FAVORITES", "Pa", "Pb", "U2", "U5", "U3", "U4", "ALL APPS"), items().drop(1).take(8))
    }

    /**
     * The sheet's pin action is saved to PinStore and shows at once under favorites. On the next
     * open the sheet offers Unpin, and App info asks LauncherApps for the main profile's Music
     * details and closes the sheet.
     */
    @Test fun appSheetPinsShowsInfoAndUninstalls() {
        val work = UserHandle.of(10)
        shadowOf(ctx.getSystemService(UserManager::class.java)).addUserProfile(work)
        addApp("Mail", work)
        start("Music")
        longPress("Music")
        rule.onNodeWithText("Pin to favorites").performClick()
        assertEquals(setOf("Music"), PinStore(ctx).pins())
        assertEquals(listOf("FAVORITES", "Music", "ALL APPS", "Mail", "Music"), items().drop(1))
        longPress("Music")
        rule.onNodeWithText("Unpin from favorites").assertExists()
        rule.onNodeWithText("App info").performClick()
        assertEquals(listOf(ComponentName("Music", "Music.Main") to me), RecordingLauncherApps.details)
        rule.onNodeWithText("App info").assertDoesNotExist()
        // A work profile's app is removed from that profile.
        longPress("Mail")
        rule.onNodeWithText("Uninstall").performClick()
        val delete = started()!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:Mail"), delete.data)
        // The user extra carries the work profile, so the uninstall targets that profile only.
        assertEquals(work, delete.getParcelableExtra(Intent.EXTRA_USER, UserHandle::class.java))
        rule.onNodeWithText("Uninstall").assertDoesNotExist()
    }

    /**
     * Chips follow catalog order (airplane, wifi, then settings last), not the order given to set.
     */
    @Test fun shortcutChipsFollowCatalogOrderAndFallBackToTheNextIntent() {
        ShortcutStore(ctx).set(setOf("settings", "wifi", "airplane"))
        start("A")
        assertEquals(listOf("SHORTCUTS", "Airplane mode Wi-Fi All settings"), items().drop(1).take(2))
        rule.onNodeWithText("Airplane mode").performClick()
        assertEquals("com.android.settings.Settings\$AirplaneModeSettingsActivity", started()!!.component!!.className)
        // With activities checked, the direct Wi-Fi screen that no app holds throws, so its action comes next.
        shadowOf(ctx as Application).checkActivities(true)
        // Registers an activity that answers ACTION_WIFI_SETTINGS, so the fallback intent can
        // resolve once the direct screen fails.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "Wifi"))
        shadowOf(ctx.packageManager).addIntentFilterForActivity(
            ComponentName("com.android.settings", "Wifi"),
            IntentFilter(Settings.ACTION_WIFI_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        rule.onNodeWithText("Wi-Fi").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started()!!.action)
    }

    /**
     * Clicking the clock opens the controls screen, and About JalraNo leads to the version text.
     */
    @Test fun clockOpensControlsAndAboutShowsVersion() {
        start("A")
        rule.onNode(clock).performClick()
        rule.onNodeWithText("Customize home shortcuts").assertExists()
        rule.onNodeWithText("About JalraNo").performClick()
        rule.onNodeWithText("Version 1.0").assertExists()
    }

    /**
     * A row tap toggles Bluetooth. Switches follow catalog order, so index 0 is airplane and index
     * 2 is bluetooth; the chip row shows them in catalog order.
     */
    @Test fun shortcutSettingsToggleByRowAndSwitch() {
        start("A")
        rule.onNode(clock).performClick()
        rule.onNodeWithText("Customize home shortcuts").performClick()
        rule.onNodeWithText("Bluetooth").performClick()
        assertEquals(setOf("bluetooth"), ShortcutStore(ctx).enabled())
        rule.onAllNodes(isToggleable())[0].performClick()
        assertEquals(setOf("bluetooth", "airplane"), ShortcutStore(ctx).enabled())
        assertEquals(listOf("SHORTCUTS", "Airplane mode Bluetooth"), items().drop(1).take(2))
        rule.onAllNodes(isToggleable())[2].performClick()
        assertEquals(setOf("airplane"), ShortcutStore(ctx).enabled())
    }

    /**
     * Set starts the role request for a result. An OK result while the role is held hides the
     * banner, and after the role is dropped a pause and resume shows it again.
     */
    @Test fun bannerAsksForHomeRoleAndIsCheckedOnReturnAndResume() {
        val roles = Shadow.extract<ShadowRoleManager>(ctx.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        start("A")
        rule.onNodeWithText("Set").performClick()
        var request: Intent? = null
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request!!.action)
        roles.addHeldRole(RoleManager.ROLE_HOME)
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
        rule.onNodeWithText("Set").assertDoesNotExist()
        // The shadow drops the role with its last holder: it is made available again.
        roles.removeHeldRole(RoleManager.ROLE_HOME)
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        // Going to CREATED and back to RESUMED runs onResume, where the role is checked again.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Set").assertExists()
    }

    @Test fun installsRemovalsAndOutsideShortcutChangesShowLive() {
        start("A")
        addApp("B")
        // The change reaches the activity through a LauncherApps callback and reloads
        // asynchronously, hence the waitUntil.
        shadowOf(launcherApps).notifyPackageAdded("B")
        rule.waitUntil(10_000) { items().contains("B") }
        // A is deleted from the shadow's static activityList by reflection before its removal is
        // announced, so the reload no longer finds it.
        @Suppress("UNCHECKED_CAST")
        val list = ShadowLauncherApps::class.java.getDeclaredField("activityList").apply { isAccessible = true }
            .get(null) as Multimap<UserHandle, LauncherActivityInfo>
        list.get(me).removeIf { it.componentName.packageName == "A" }
        shadowOf(launcherApps).notifyPackageRemoved("A")
        // The header's clock text changes over time, so the first item is compared with itself.
        rule.waitUntil(10_000) { items() == listOf(items().first(), "ALL APPS", "B") }
        // A shortcut added through the control provider, outside the UI, shows on the home list
        // without a restart.
        ctx.contentResolver.call(Uri.parse("content://com.jalrano.launcher.control"), "add", "wifi", null)
        assertEquals(listOf("SHORTCUTS", "Wi-Fi"), items().drop(1).take(2))
    }
}
