/*
 * Builds a home-screen launcher in Jetpack Compose: MainActivity hosts LauncherScreen, which lists
 * launchable apps from every user profile under a clock, a row of settings shortcuts and a
 * favorites section, with a search field floating at the bottom. App data comes from loadApps, run
 * on the IO dispatcher by a cancellable refresh that re-runs on every package event LauncherApps
 * reports, and lands in remembered Compose state that the screen filters and sorts on
 * recomposition. Usage counts, pins and enabled shortcuts live in UsageStore, PinStore and
 * ShortcutStore; each tap or toggle writes its store first and then re-reads it into state.
 * Settings screens open through openScreen, which tries a shortcut's intent factories in catalog
 * order until one starts. Bottom sheets for controls, shortcut selection and per-app actions are
 * shown by boolean or nullable flags held in LauncherScreen.
 */
package com.jalrano.launcher

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Adb
import androidx.compose.material.icons.filled.AirplanemodeActive
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeveloperMode
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry activity whose whole UI is LauncherScreen; because that screen uses remember rather than
 * saved state, the query and sheet flags reset when the activity is recreated, while counts, pins
 * and shortcuts are re-read from their stores.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LauncherScreen() }
    }
}

/**
 * Ordered catalog of settings shortcuts; its order sets both the chip order on the home screen and
 * the row order in the picker sheet. Each entry's intents are factories tried first to last by
 * openScreen, so a direct component comes before the broader action it falls back to; e.g.
 * airplane first targets the settings component and sends ACTION_AIRPLANE_MODE_SETTINGS only if
 * that start throws. The ids are what the enabled set is matched against, so changing an id stops
 * it matching previously stored values.
 */
val SHORTCUT_CATALOG = listOf(
    Shortcut(
        "airplane", "Airplane mode", Icons.Filled.AirplanemodeActive,
        listOf(
            { Intent().setClassName("com.android.settings", "com.android.settings.Settings\$AirplaneModeSettingsActivity") },
            { Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS) },
        ),
    ),
    Shortcut(
        "wifi", "Wi-Fi", Icons.Filled.Wifi,
        listOf(
            { Intent().setClassName("com.android.settings", "com.android.settings.Settings\$WifiSettingsActivity") },
            { Intent(Settings.ACTION_WIFI_SETTINGS) },
        ),
    ),
    Shortcut(
        "bluetooth", "Bluetooth", Icons.Filled.Bluetooth,
        listOf({ Intent(Settings.ACTION_BLUETOOTH_SETTINGS) }),
    ),
    Shortcut(
        "hotspot", "Hotspot", Icons.Filled.WifiTethering,
        listOf(
            {
                // The hotspot screen is addressed by class name only; where that class does not
                // exist startActivity throws and the wireless settings action is tried next.
                Intent().setClassName(
                    "com.android.settings",
                    "com.android.settings.TetherSettings",
                )
            },
            { Intent(Settings.ACTION_WIRELESS_SETTINGS) },
        ),
    ),
    Shortcut(
        "data", "Mobile data", Icons.Filled.SignalCellularAlt,
        listOf(
            { Intent(Settings.ACTION_DATA_USAGE_SETTINGS) },
            { Intent(Settings.ACTION_WIRELESS_SETTINGS) },
        ),
    ),
    Shortcut(
        "location", "Location", Icons.Filled.LocationOn,
        listOf({ Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) }),
    ),
    Shortcut(
        "display", "Display", Icons.Filled.BrightnessMedium,
        listOf({ Intent(Settings.ACTION_DISPLAY_SETTINGS) }),
    ),
    Shortcut(
        "sound", "Sound", Icons.Filled.VolumeUp,
        listOf({ Intent(Settings.ACTION_SOUND_SETTINGS) }),
    ),
    Shortcut(
        "developer", "Developer options", Icons.Filled.DeveloperMode,
        listOf({ Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS) }),
    ),
    Shortcut(
        "install_unknown", "Install unknown apps", Icons.Filled.Adb,
        listOf({ Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) }),
    ),
    Shortcut(
        "battery_opt", "Battery optimization", Icons.Filled.BrightnessMedium,
        listOf({ Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) }),
    ),
    Shortcut(
        "settings", "All settings", Icons.Filled.Settings,
        listOf({ Intent(Settings.ACTION_SETTINGS) }),
    ),
)

/**
 * Shorthand for the LauncherApps system service, used for listing, launching, app details and
 * package callbacks; the cast assumes the service is present.
 */
private fun Context.launcherApps() =
    getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

/** Apps from the device: the LauncherApps query covers every user profile and
 *  every launchable entry each app declares. */
internal fun loadApps(ctx: Context, selfPkg: String): List<AppInfo> {
    val launcher = ctx.launcherApps()
    val userManager = ctx.getSystemService(Context.USER_SERVICE) as UserManager
    // One pass per profile from UserManager; getActivityList with a null package returns every
    // launchable activity in that profile, and the per-profile lists are flattened into one.
    val all = userManager.userProfiles.flatMap { user ->
        launcher.getActivityList(null, user).mapNotNull { activity ->
            val pkg = activity.applicationInfo.packageName
            // Drops this launcher's own activities by package name so it never lists itself.
            if (pkg == selfPkg) return@mapNotNull null
            // The label falls back to the package name when the activity has none.
            // getBadgedIcon(0) asks for the default density and adds the profile badge, so apps
            // from a work profile carry its badge; the drawable is rasterized once into a 96×96
            // bitmap that rows draw without reloading.
            AppInfo(
                label = activity.label?.toString() ?: pkg,
                pkg = pkg,
                component = activity.componentName,
                user = user,
                icon = activity.getBadgedIcon(0).toBitmap(96, 96).asImageBitmap(),
            )
        }
    }
    // distinctBy keeps the first entry met for each key, which is the one from the earliest
    // profile in userProfiles order; the survivors are sorted A→Z by lowercase label in the
    // default locale. Unique keys matter because the full list uses them directly as LazyColumn
    // item keys.
    return all
        .distinctBy { it.key } // keep one entry per key
        .sortedBy { it.label.lowercase(Locale.getDefault()) }
}

/**
 * True when the app started. A failure is shown in a toast, and the row handlers count only a
 * tap that started the app.
 */
private fun launch(ctx: Context, app: AppInfo): Boolean {
    try {
        // startMainActivity resolves the component within the app's own profile, so an app from
        // another profile starts in that profile.
        ctx.launcherApps().startMainActivity(app.component, app.user, null, null)
        return true
    } catch (e: Exception) {
        // Any exception, e.g. the app was removed or disabled after the list was loaded, becomes a
        // short toast naming the app.
        Toast.makeText(ctx, "Can't open ${app.label}", Toast.LENGTH_SHORT).show()
        return false
    }
}

/** What a row's tap does: launches [app] and, once it started, counts the tap into [store] and [usage]. */
internal fun onLaunch(ctx: Context, store: UsageStore, usage: MutableState<Map<String, Int>>, app: AppInfo) {
    // Counting only successful starts keeps failed taps out of the counts that rank favorites.
    if (!launch(ctx, app)) return
    store.increment(app.pkg)
    // Re-reading the whole map from the store, rather than bumping the state locally, keeps the
    // state equal to what was written.
    usage.value = store.counts()
}

/**
 * Opens the system app-details screen for the app in its own profile; a failure is dropped without
 * any feedback.
 */
private fun openAppInfo(ctx: Context, app: AppInfo) {
    try {
        ctx.launcherApps().startAppDetailsActivity(app.component, app.user, null, null)
    } catch (e: Exception) { }
}

/**
 * Hands removal to the system uninstall flow; if starting it throws, the exception is swallowed
 * and nothing is shown.
 */
private fun uninstall(ctx: Context, app: AppInfo) {
    try {
        // The package: URI names the package to remove and EXTRA_USER the profile it is removed
        // from. NEW_TASK is needed because ctx is not guaranteed to be an Activity.
        ctx.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.pkg}"))
                .putExtra(Intent.EXTRA_USER, app.user)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) { }
}

/** True when this launcher currently owns the HOME intent. */
private fun isDefaultHome(ctx: Context): Boolean {
    // On Android 10 and later the HOME role answers directly when the device offers that role;
    // otherwise the code falls through to the intent check below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roles = ctx.getSystemService(RoleManager::class.java)
        if (roles?.isRoleAvailable(RoleManager.ROLE_HOME) == true) {
            return roles.isRoleHeld(RoleManager.ROLE_HOME)
        }
    }
    // Fallback: resolve the default handler of a MAIN/HOME intent; MATCH_DEFAULT_ONLY limits the
    // match to activities that accept the default category.
    val match = ctx.packageManager.resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    // A null match or any other package gives false, so true needs this exact package as the
    // resolved home activity.
    return match?.activityInfo?.packageName == ctx.packageName
}

/**
 * Pairs of (id, label) in catalog order, exposing the catalog without its icons and intent
 * factories.
 */
fun shortcutCatalogIds(): List<Pair<String, String>> =
    SHORTCUT_CATALOG.map { it.id to it.label }

/** Opens the catalog shortcut with [id]; false when no such shortcut exists. */
fun openShortcutById(ctx: Context, id: String): Boolean {
    // Unknown ids return false before anything starts; a known id returns true even when every
    // attempt inside openScreen fails, since openScreen reports nothing back.
    val shortcut = SHORTCUT_CATALOG.firstOrNull { it.id == id } ?: return false
    openScreen(ctx, *shortcut.intents.toTypedArray())
    return true
}

/** Ask the OS to make JalraNo the home app (system dialog on Android 10+). */
private fun promptDefaultHome(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // The role request dialog is used only when the role exists and is not already held; if it is
    // held, or on older versions, the home-settings screen opens instead. Both go through the same
    // result launcher, so LauncherScreen's callback re-checks isDefault after either one returns.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roles = context.getSystemService(RoleManager::class.java)
        if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME) && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
            launcher.launch(roles.createRequestRoleIntent(RoleManager.ROLE_HOME))
            return
        }
    }
    try {
        launcher.launch(Intent(Settings.ACTION_HOME_SETTINGS))
    } catch (e: Exception) { /* no settings screen on this device */ }
}

@Composable
fun LauncherScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores are created once and reused across recompositions; the state below is seeded from
    // them only on first composition.
    val usageStore = remember { UsageStore(context) }
    val pinStore = remember { PinStore(context) }
    val shortcutStore = remember { ShortcutStore(context) }
    // counts, pins and enabled are snapshots; every write path re-reads its store into them, which
    // is what makes favorites, stars and chips recompute.
    var counts by remember { mutableStateOf(usageStore.counts()) }
    var pins by remember { mutableStateOf(pinStore.pins()) }
    var enabled by remember { mutableStateOf(shortcutStore.enabled()) }
    var query by remember { mutableStateOf("") }
    var showControls by remember { mutableStateOf(false) }   // settings bottom sheet
    var showShortcuts by remember { mutableStateOf(false) }  // shortcut picker sheet
    var selected by remember { mutableStateOf<AppInfo?>(null) } // app context sheet
    // null = initial load running; non-null = list (may be empty if truly nothing)
    var apps by remember { mutableStateOf<List<AppInfo>?>(null) }
    // Checked synchronously at first composition, then refreshed on every resume and after the
    // set-default flow returns.
    var isDefault by remember { mutableStateOf(isDefaultHome(context)) }

    // The result code is ignored; the state is recomputed from the system because the user may
    // have dismissed the dialog or picked another app.
    val setDefaultLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { isDefault = isDefaultHome(context) } // re-check after the system dialog

    // Re-check when coming back (e.g. from Settings after setting the default).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the previous one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) isDefault = isDefaultHome(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Pick up shortcut-toggle changes from the settings sheet.
    DisposableEffect(Unit) {
        // Only changes written to the "jalrano_shortcuts" file with key "enabled" reach this
        // listener.
        val prefs = context.getSharedPreferences(ShortcutStore.PREFS, Context.MODE_PRIVATE)
        // A null key arrives when the preferences are cleared, so it is handled as a possible
        // change too. The onDispose lambda keeps the listener strongly reachable, which matters
        // because SharedPreferences does not hold its listeners strongly.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == ShortcutStore.KEY) enabled = shortcutStore.enabled()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // A new load cancels the one still running, so an older list never overwrites a newer one.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Calls come from first composition and from package callbacks delivered on the main looper,
    // so loadJob is read and replaced on the main thread. loadApps runs on the IO dispatcher and
    // its result is assigned back on the main thread; until the first load finishes, apps stays
    // null and the spinner shows.
    fun refresh() {
        loadJob?.cancel()
        loadJob = scope.launch {
            apps = withContext(Dispatchers.IO) { loadApps(context, context.packageName) }
        }
    }

    // Initial load + live updates: any app install/removal/update anywhere on the
    // device invalidates the list and reloads it.
    DisposableEffect(Unit) {
        // The first load starts here, before the callback is registered, so the list fills even if
        // no package event ever arrives.
        refresh()
        val launcherApps = context.launcherApps()
        val mainHandler = Handler(Looper.getMainLooper())
        // Each listed event reloads the whole list instead of patching one entry; e.g. installing
        // one app fires onPackageAdded, which starts a full reload and cancels any load still
        // running.
        val callback = object : LauncherApps.Callback() {
            override fun onPackageRemoved(packageName: String, user: UserHandle) = refresh()
            override fun onPackageAdded(packageName: String, user: UserHandle) = refresh()
            override fun onPackageChanged(packageName: String, user: UserHandle) = refresh()
            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
        }
        // The main-looper handler makes the callbacks, and so refresh, run on the main thread.
        launcherApps.registerCallback(callback, mainHandler)
        onDispose { launcherApps.unregisterCallback(callback) }
    }

    // Live clock + date, updated on each minute boundary (no seconds needed).
    var time by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    // Both formatters are built once in this coroutine and use the default locale, so the weekday
    // and month names follow the device language.
    LaunchedEffect(Unit) {
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFmt = SimpleDateFormat("EEEE, d MMM", Locale.getDefault())
        while (true) {
            // now % 60_000 is the milliseconds already past the current minute; e.g. at 20.5 s
            // past it is 20_500, the delay is 39_500 ms, and the next pass lands on the minute.
            // The loop ends when the effect's coroutine is cancelled as the composition leaves.
            val now = System.currentTimeMillis()
            val d = Date(now)
            time = timeFmt.format(d)
            date = dateFmt.format(d)
            // Sleep until the next minute boundary so the clock ticks on the minute.
            delay(60_000L - (now % 60_000L))
        }
    }

    // The root box stacks the list, the floating search field and any sheets; which content shows
    // is chosen from apps, where null means the first load has not finished.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xCC0B0F14))) {
        when (val all = apps) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> {
                // Favorites = pinned first (A→Z by label), then most-used among
                // unpinned; capped at 6.
                val favorites = remember(counts, pins, all) {
                    (all.filter { it.pkg in pins }
                        .sortedBy { it.label.lowercase(Locale.getDefault()) } +
                        all.filter { it.pkg !in pins && (counts[it.pkg] ?: 0) > 0 }
                            .sortedByDescending { counts[it.pkg] ?: 0 })
                        .take(6)
                }
                // Filtering uses the trimmed query as a case-insensitive substring of the label;
                // e.g. " cam " becomes "cam" and matches "Camera". A blank query shows the full
                // list unchanged.
                val shown = remember(query, all) {
                    val q = query.trim()
                    if (q.isEmpty()) all else all.filter { it.label.contains(q, ignoreCase = true) }
                }

                // Keeps catalog order, not the order ids were enabled; e.g. an enabled set of
                // {settings, wifi} shows Wi-Fi before All settings.
                val activeShortcuts = SHORTCUT_CATALOG.filter { it.id in enabled }
                // The bottom content padding lets the last rows scroll clear of the search field
                // drawn over the list's lower edge, and imePadding shrinks the list while the
                // keyboard is open.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding().padding(horizontal = 20.dp),
                    contentPadding = PaddingValues(top = 24.dp, bottom = 96.dp),
                ) {
                    // Clock header; tapping it opens the controls sheet.
                    item {
                        // The whole header area, clock and date, is the tap target that opens the
                        // controls sheet.
                        Column(
                            modifier = Modifier.fillMaxWidth().clickable { showControls = true }.padding(bottom = 16.dp),
                        ) {
                            Text(time, color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Light)
                            Text(date, color = Color(0xFF9FB3C8), fontSize = 16.sp)
                        }
                    }
                    // The banner goes away once isDefault turns true after a resume or after the
                    // set-default result.
                    if (!isDefault) {
                        item { DefaultHomeBanner(onSet = { promptDefaultHome(context, setDefaultLauncher) }) }
                    }
                    // Shortcuts and favorites are hidden while a query is typed, so results start
                    // right under the header.
                    if (query.isBlank() && activeShortcuts.isNotEmpty()) {
                        item { SectionLabel("Shortcuts") }
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Each chip hands its intent factories to openScreen in catalog
                                // order.
                                activeShortcuts.forEach { shortcut ->
                                    ShortcutChip(shortcut, onClick = { openScreen(context, *shortcut.intents.toTypedArray()) })
                                }
                            }
                        }
                    }
                    // Example: pins {b, a} and counts {c: 5, d: 2, a: 9} give a, b (pinned, sorted
                    // by label), then c, d by count; a's count is not used because it is pinned,
                    // and apps with a zero or missing count appear only if pinned. At most six
                    // entries are kept.
                    if (query.isBlank() && favorites.isNotEmpty()) {
                        item { SectionLabel("Favorites") }
                        // Keys get a "fav_" prefix so an app shown both here and in the full list
                        // has two distinct LazyColumn keys; duplicate keys make the list throw.
                        // The tap counts only after a successful start and re-reads counts, which
                        // re-ranks favorites at once.
                        items(favorites.size, key = { "fav_${favorites[it].key}" }) { i ->
                            AppRow(
                                favorites[i], favorites[i].pkg in pins,
                                onClick = {
                                    if (!launch(context, favorites[i])) return@AppRow
                                    usageStore.increment(favorites[i].pkg)
                                    counts = usageStore.counts()
                                },
                                onLongClick = { selected = favorites[i] },
                            )
                        }
                        item { Spacer(Modifier.height(12.dp)) }
                    }
                    item {
                        // The heading switches to Results while a non-blank query is set.
                        SectionLabel(if (query.isBlank()) "All apps" else "Results")
                    }
                    // Keys are AppInfo.key as is; they are unique because loadApps already removed
                    // duplicates.
                    items(shown.size, key = { shown[it].key }) { i ->
                        AppRow(
                            shown[i], shown[i].pkg in pins,
                            onClick = {
                                if (!launch(context, shown[i])) return@AppRow
                                usageStore.increment(shown[i].pkg)
                                counts = usageStore.counts()
                            },
                            onLongClick = { selected = shown[i] },
                        )
                    }
                }

                // The search field floats over the bottom of the list; navigationBarsPadding and
                // imePadding keep it above the system bar and the keyboard.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(16.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = Color(0xE6121821),
                ) {
                    // Each keystroke updates query, which recomputes shown through its remember
                    // key.
                    TextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search apps") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
            }
        }

        // Sheets are composed after the list so they draw above it; onCustomize clears this flag
        // and sets showShortcuts in one callback, so the picker replaces the controls sheet.
        if (showControls) {
            ControlsSheet(
                onDismiss = { showControls = false },
                onCustomize = { showControls = false; showShortcuts = true },
            )
        }
        // The toggle writes the store and re-reads it; the preference listener may then set the
        // same set again, which leaves the state as it is.
        if (showShortcuts) {
            ShortcutSettingsSheet(
                enabled = enabled,
                onToggle = { id -> shortcutStore.toggle(id); enabled = shortcutStore.enabled() },
                onDismiss = { showShortcuts = false },
            )
        }
        // A long-press sets selected, which opens this sheet; each action, and a dismiss, clears
        // it again. Toggling a pin re-reads pins, so favorites and the star markers update on the
        // next composition.
        selected?.let { app ->
            AppContextSheet(
                app = app,
                pinned = app.pkg in pins,
                onDismiss = { selected = null },
                onAppInfo = { openAppInfo(context, app); selected = null },
                onUninstall = { uninstall(context, app); selected = null },
                onTogglePin = {
                    pinStore.toggle(app.pkg)
                    pins = pinStore.pins()
                    selected = null
                },
            )
        }
    }
}

/**
 * Open one system screen by trying [attempts] in order (first = direct component,
 * last = implicit action). Silently does nothing if every attempt fails.
 */
fun openScreen(ctx: Context, vararg attempts: () -> Intent) {
    // Factories are invoked lazily, so later intents are only built after earlier ones failed. The
    // first startActivity that does not throw ends the loop; NEW_TASK lets a non-Activity context
    // start it. With no attempts, nothing happens.
    for (make in attempts) {
        try {
            ctx.startActivity(make().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (e: Exception) {
            // Not available on this device; try the next fallback.
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ControlsSheet(onDismiss: () -> Unit, onCustomize: () -> Unit) {
    val context = LocalContext.current
    // versionName is read once; a failed lookup leaves null, which the About dialog shows as "?".
    val version = remember {
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (e: Exception) { null }
    }
    // The dialog is composed beside the sheet, not inside it, and stays only while this composable
    // is still in the tree.
    var showAbout by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xF2141A24)) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Text(
                "JALRANO",
                modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
                color = Color(0xFF6B7C8F),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )

            // onCustomize comes from LauncherScreen, which closes this sheet and opens the
            // shortcut picker.
            ControlRow(Icons.Filled.Tune, "Customize home shortcuts", onClick = onCustomize)
            ControlRow(Icons.Filled.Info, "About JalraNo", onClick = { showAbout = true })
        }
    }

    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = {
                TextButton(onClick = { showAbout = false }) { Text("Close") }
            },
            title = { Text("About JalraNo") },
            text = {
                Column {
                    Text("Minimal home launcher.", fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Version ${version ?: "?"}",
                        color = Color(0xFF9FB3C8),
                        fontSize = 13.sp,
                    )
                }
            },
        )
    }
}

@Composable
private fun ControlRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole row is the tap target; the label takes the remaining width so the chevron stays at
    // the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color(0xFF4FC3F7))
        Spacer(Modifier.width(20.dp))
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 17.sp)
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF6B7C8F))
    }
}

/** One-tap prompt to make JalraNo the home app. */
@Composable
private fun DefaultHomeBanner(onSet: () -> Unit) {
    // onSet is the only action; the banner never hides itself, and LauncherScreen decides when it
    // is shown.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color(0xFF14304A),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Home, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color(0xFF4FC3F7))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Set JalraNo as your home app",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Opens on Home and after restart",
                    color = Color(0xFF9FB3C8), fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            FilledTonalButton(onClick = onSet) { Text("Set") }
        }
    }
}

/** One pill in the shortcut row. */
@Composable
private fun ShortcutChip(shortcut: Shortcut, onClick: () -> Unit) {
    // The clickable modifier is on the Surface, so the whole pill, icon and label, is one tap
    // target.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        color = Color(0xE6121821),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(shortcut.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF4FC3F7))
            Spacer(Modifier.width(8.dp))
            Text(shortcut.label, color = Color.White, fontSize = 14.sp, maxLines = 1)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortcutSettingsSheet(
    enabled: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Lists every catalog entry, enabled or not; each switch reflects the enabled set passed in.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xF2141A24)) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        ) {
            Text(
                "HOME SHORTCUTS",
                modifier = Modifier.padding(start = 24.dp, top = 8.dp),
                color = Color(0xFF6B7C8F), fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "Pick what appears in the Shortcuts row on your home screen.",
                modifier = Modifier.padding(start = 24.dp, top = 2.dp, end = 24.dp, bottom = 8.dp),
                color = Color(0xFF6B7C8F), fontSize = 12.sp,
            )
            // The row tap and the switch both call onToggle with the id; the switch ignores its
            // new checked value and only toggles, so its shown state comes from enabled once the
            // store is re-read.
            SHORTCUT_CATALOG.forEach { shortcut ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onToggle(shortcut.id) }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(shortcut.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF4FC3F7))
                    Spacer(Modifier.width(16.dp))
                    Text(shortcut.label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                    Switch(checked = shortcut.id in enabled, onCheckedChange = { onToggle(shortcut.id) })
                }
            }
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    // Labels are uppercased in the default locale, e.g. "All apps" is shown as "ALL APPS".
    Text(
        text.uppercase(Locale.getDefault()),
        modifier = Modifier.padding(vertical = 8.dp),
        color = Color(0xFF6B7C8F),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AppRow(
    app: AppInfo,
    pinned: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable separates a tap from a long-press; LauncherScreen uses the long-press to
    // open the app context sheet.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bitmap was rasterized once in loadApps; ContentScale.Fit keeps its aspect ratio
        // inside the 44 dp box.
        Image(
            bitmap = app.icon,
            contentDescription = app.label,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            app.label,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The star marks pinned apps and appears in both the favorites section and the full list.
        if (pinned) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF4FC3F7),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppContextSheet(
    app: AppInfo,
    pinned: Boolean,
    onDismiss: () -> Unit,
    onAppInfo: () -> Unit,
    onUninstall: () -> Unit,
    onTogglePin: () -> Unit,
) {
    // The header shows the app's icon and label; the three rows below call back into
    // LauncherScreen, which performs the action and clears the selection.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xF2141A24)) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    bitmap = app.icon,
                    contentDescription = app.label,
                    modifier = Modifier.size(40.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(16.dp))
                Text(app.label, color = Color.White, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The pin label follows the pinned flag passed in, so an app already in the pin set
            // reads "Unpin from favorites".
            ControlRow(Icons.Filled.PushPin, if (pinned) "Unpin from favorites" else "Pin to favorites", onTogglePin)
            ControlRow(Icons.Filled.Info, "App info", onAppInfo)
            ControlRow(Icons.Filled.Delete, "Uninstall", onUninstall)
        }
    }
}
