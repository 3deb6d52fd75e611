/*
 * Builds the process-wide stores and repositories once from the application context and exposes
 * them as read-only properties. init must run before any property is read, since reading an
 * unassigned lateinit throws. It also wires the Xtream repository's device-ID and logout callbacks
 * and starts SyncManager and VpnManager.
 */
package live.xproject.xplay.core

import android.content.Context

import live.xproject.xplay.data.prefs.AccountsStore
import live.xproject.xplay.data.prefs.AppPrefs
import live.xproject.xplay.data.prefs.CategoryPrefs
import live.xproject.xplay.data.prefs.LibraryStore
import live.xproject.xplay.data.prefs.LockStore
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.data.prefs.RecentStore
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.data.prefs.RemindersStore
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.data.repository.ConfigRepository
import live.xproject.xplay.data.repository.LicenseRepository
import live.xproject.xplay.data.repository.SportsRepository
import live.xproject.xplay.data.repository.XtreamRepository

// Small hand-wired DI container — one instance of everything for the process.
object ServiceLocator {
    /**
     * Only init assigns these; calling it again replaces every instance, while earlier holders
     * keep the old ones.
     */
    lateinit var session: SessionStore
        private set
    lateinit var xtream: XtreamRepository
        private set
    lateinit var config: ConfigRepository
        private set
    lateinit var license: LicenseRepository
        private set
    lateinit var profiles: ProfileStore
        private set
    lateinit var library: LibraryStore
        private set
    lateinit var recordings: RecordingStore
        private set
    lateinit var appPrefs: AppPrefs
        private set
    lateinit var accounts: AccountsStore
        private set
    lateinit var reminders: RemindersStore
        private set
    lateinit var sports: SportsRepository
        private set
    lateinit var categoryPrefs: CategoryPrefs
        private set
    lateinit var recent: RecentStore
        private set
    lateinit var locks: LockStore
        private set

    fun init(context: Context) {
        // The application context outlives any Activity, so stores built from it do not keep a
        // screen alive.
        val app = context.applicationContext
        session = SessionStore(app)
        // session is created first because the repository is constructed from it.
        xtream = XtreamRepository(session)
        // Supplies this device's ID to the repository.
        xtream.deviceIdProvider = { DeviceGuard.deviceId(app) }
        // A logout is owed to the device guard, so the intro doesn't sign the account in again.
        xtream.onLogout = { DeviceGuard.loggedOut(app) }
        config = ConfigRepository()
        license = LicenseRepository(app)
        profiles = ProfileStore(app)
        // Reads profiles.activeId, so profiles must already be built; the same holds for recent
        // below.
        library = LibraryStore(app, profiles.activeId)
        recordings = RecordingStore(app)
        appPrefs = AppPrefs(app)
        accounts = AccountsStore(app)
        reminders = RemindersStore(app)
        sports = SportsRepository()
        // These lambdas read xtream.accountKey each time they are invoked, not once here, so they
        // follow whichever account is signed in at that moment.
        categoryPrefs = CategoryPrefs(app) { xtream.accountKey }
        recent = RecentStore(app, profiles.activeId) { xtream.accountKey }
        locks = LockStore(app) { xtream.accountKey }
        SyncManager.init(library) { xtream.accountKey }
        VpnManager.init(app)
    }
}
