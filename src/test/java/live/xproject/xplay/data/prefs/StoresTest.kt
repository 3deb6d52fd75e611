/*
 * Exercises the app's preference stores against real DataStore files under Robolectric. It covers
 * favourites, progress and watched marks, profiles and the master PIN, saved logins, per-account
 * category and lock settings, reminders, recording parts written through PartWriter, and the saved
 * session. Stores scoped by profile or account receive a MutableStateFlow or a lambda over a local
 * var. That lets a test switch scope midway and see an empty view.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.edit
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.xproject.xplay.service.PartWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The stores keep and return what the jobs put in them. DataStore files are process singletons
 * that outlive each test's app dir: each test uses its own stores and every store is wiped after.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StoresTest {
    /**
     * This is a getter, so every access returns the application of the test currently running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    // LibraryStore writes in the background: poll fresh snapshots until the write shows.
    private suspend fun <T> Flow<T>.await(ok: (T) -> Boolean): T =
        withTimeout(5_000) { var v = first(); while (!ok(v)) { delay(20); v = first() }; v }

    /**
     * Clears every DataStore the tests touch, then resets profiles, the master PIN and the
     * session. Deleting each listed profile leaves only "main", as profilesAndMasterPin shows.
     */
    @After fun wipe() = runBlocking {
        listOf(ctx.libraryDataStore, ctx.accountsDataStore, ctx.categoryDataStore, ctx.lockDataStore,
            ctx.remindersDataStore, ctx.recordingDataStore).forEach { it.edit { p -> p.clear() } }
        val profiles = ProfileStore(ctx)
        profiles.currentProfiles().forEach { profiles.delete(it) }
        profiles.setMasterPin("", false)
        SessionStore(ctx).clear()
    }

    @Test fun favouritesContinueWatchingAndWatchedPerProfile() = runBlocking {
        val profile = MutableStateFlow("main")
        val lib = LibraryStore(ctx, profile)
        lib.toggleFavorite(FavItem("live", 1, "One"))
        lib.favorites.await { it.size == 1 }
        lib.toggleFavorite(FavItem("vod", 2, "Two"))
        assertEquals(listOf(2, 1), lib.favorites.await { it.size == 2 }.map { it.id })   // newest first
        // Toggling the same kind and id again removes the favourite whatever its title, so only id
        // 2 remains.
        lib.toggleFavorite(FavItem("live", 1, "One again"))
        assertEquals(listOf(2), lib.favorites.await { it.size == 1 }.map { it.id })

        lib.saveProgress(ContinueItem("vod", 2, "Two", positionMs = 60_000, durationMs = 600_000, updated = 1))
        lib.saveProgress(ContinueItem("series", 7, "Show", episodeId = "e1", positionMs = 90_000, durationMs = 600_000, updated = 2))
        lib.continueWatching.await { it.size == 2 }
        // At 5,000 of 600,000 ms this item is never listed: Continue Watching ends with only id 2.
        lib.saveProgress(ContinueItem("vod", 3, "Barely started", positionMs = 5_000, durationMs = 600_000, updated = 3))
        // An episode played to the end leaves Continue Watching and is marked watched.
        lib.saveProgress(ContinueItem("series", 7, "Show", episodeId = "e1", positionMs = 590_000, durationMs = 600_000, updated = 4))
        // episodeKey builds the watched-set key from the series id and episode id, and the set is
        // polled until it holds that key.
        lib.watched.await { lib.episodeKey(7, "e1") in it }
        assertEquals(listOf(2), lib.continueWatching.await { it.size == 1 }.map { it.id })
        // With watchedNow true, the toggle clears the existing mark and the set becomes empty.
        lib.toggleWatched(7, "e1", watchedNow = true)
        lib.watched.await { it.isEmpty() }

        profile.value = "kids"
        // The same LibraryStore reads empty lists under another profile, and switching back shows
        // the one favourite again.
        assertTrue(lib.favorites.first().isEmpty() && lib.continueWatching.first().isEmpty())
        profile.value = "main"
        assertEquals(1, lib.favorites.first().size)
    }

    @Test fun profilesAndMasterPin() = runBlocking {
        val store = ProfileStore(ctx)
        store.ensureDefault()
        // The new profile takes the second of the store's avatarColors.
        val kid = Profile(store.newId(), "Kid", store.avatarColors[1], isKids = true)
        store.add(kid)
        store.update(kid.copy(name = "Kids", pin = "0000"))
        // ensureDefault created Main, which lists ahead of the added profile.
        assertEquals(listOf("Main", "Kids"), store.currentProfiles().map { it.name })
        store.setActive(kid.id)
        assertTrue(store.isActiveKids())
        store.delete(kid)
        // Deleting the active profile makes "main" active again.
        assertEquals("main", store.currentActiveId())
        store.delete(store.currentProfiles().single())   // "main" stays
        repeat(7) { store.add(Profile("p$it", "P$it", 0)) }
        // Seven attempted adds on top of Main leave six profiles, so the store stops adding at
        // six.
        assertEquals(6, store.currentProfiles().size)

        store.setMasterPin("1234")
        // Setting a PIN does not enable it, and later enabling or disabling keeps the stored PIN.
        assertFalse(store.isMasterPinEnabled())
        store.setMasterPinEnabled(true)
        assertEquals("1234" to true, store.currentMasterPin() to store.isMasterPinEnabled())
        store.setMasterPinEnabled(false)
        assertEquals("1234" to false, store.currentMasterPin() to store.isMasterPinEnabled())
    }

    @Test fun savedAccountsUpsertListAndRemove() = runBlocking {
        val store = AccountsStore(ctx)
        store.upsert(SavedAccount("http://panel", "ann", "pw1"))
        store.upsert(SavedAccount("http://panel", "bob", "pw2"))
        // Accounts are matched on server and username, so this upsert replaces the first account's
        // password and keeps its place ahead of the second.
        store.upsert(SavedAccount("http://panel", "ann", "pw3"))
        assertEquals(listOf("ann" to "pw3", "bob" to "pw2"), store.accounts.first().map { it.username to it.password })
        // The removal key joins the server and the username with a pipe.
        store.remove("http://panel|ann")
        assertEquals(listOf("bob"), store.accounts.first().map { it.label })
    }

    @Test fun categoriesHidePinMoveAndResetPerAccount() = runBlocking {
        var account = "acc1"
        val prefs = CategoryPrefs(ctx) { account }
        prefs.toggleHidden(CategoryPrefs.LIVE, "10")
        assertEquals(setOf("10"), prefs.hiddenOnce(CategoryPrefs.LIVE))
        listOf("10", "20", "30").forEach { prefs.togglePinned(CategoryPrefs.LIVE, it) }
        // Pinning 10 unhides it, so the hidden set is empty even though 10 was hidden before.
        assertTrue(prefs.hiddenOnce(CategoryPrefs.LIVE).isEmpty())   // a pinned category is shown
        // The pins start as 10, 20, 30. Moving 30 up one gives 10, 30, 20. Moving 10 up does
        // nothing, and unpinning 20 leaves 10, 30.
        prefs.movePinned(CategoryPrefs.LIVE, "30", -1)
        prefs.movePinned(CategoryPrefs.LIVE, "10", -1)                // already first: no-op
        prefs.togglePinned(CategoryPrefs.LIVE, "20")
        assertEquals(listOf("10", "30"), prefs.pinnedOnce(CategoryPrefs.LIVE))
        // VOD pins are kept apart from LIVE pins, and the next step shows they are kept per
        // account too.
        assertTrue(prefs.pinnedOnce(CategoryPrefs.VOD).isEmpty())
        account = "acc2"
        assertTrue(prefs.pinnedOnce(CategoryPrefs.LIVE).isEmpty())
        account = "acc1"
        // reset empties the LIVE pins for the current account.
        prefs.reset(CategoryPrefs.LIVE)
        assertTrue(prefs.pinnedOnce(CategoryPrefs.LIVE).isEmpty())
    }

    @Test fun locksPerAccount() = runBlocking {
        var account = "acc1"
        val locks = LockStore(ctx) { account }
        // Locks are stored under the account the lambda returns when each call is made.
        locks.setChannelLocked(5, true)
        locks.setLiveCategoryLocked("3", true)
        assertTrue(locks.isChannelLocked(5))
        assertEquals(setOf("3"), locks.lockedLiveCategoriesOnce())
        account = "acc2"
        assertFalse(locks.isChannelLocked(5))
        account = "acc1"
        locks.setChannelLocked(5, false)
        assertTrue(locks.lockedChannelsOnce().isEmpty())
    }

    @Test fun remindersListFutureOnesInTimeOrder() = runBlocking {
        val store = RemindersStore(ctx)
        val now = System.currentTimeMillis()
        store.set(1, "News", "Morning", now + 3_600_000)
        store.set(2, "News", "Gone", now - 3_600_000)
        store.set(3, "Sport", "Match", now + 1_800_000)
        store.set(1, "News", "Evening", now + 7_200_000)   // same id replaces
        // The past reminder is left out and the rest are sorted by time: Match at +30 min comes
        // before Evening at +2 h. Evening replaced Morning because it used the same id 1.
        assertEquals(listOf("Match", "Evening"), store.reminders.first().map { it.programme })
        store.remove(3)
        assertEquals(listOf(1), store.reminders.first().map { it.id })
    }

    @Test fun recordingPartsAreListedSizedAndDeleted() = runBlocking {
        val store = RecordingStore(ctx)
        // With a 100-byte limit, an 80-byte write fits in the first part. Another 40 bytes would
        // make 120, so the writer opens a second part.
        val writer = PartWriter(store, store.recordingsDir(), "r1", "Match", "Sport 1", limit = 100)
        writer.begin()
        assertTrue(writer.write(ByteArray(80), 80) && writer.save())
        // save records the first part in the store with its 80 bytes.
        assertEquals(80L, store.current().single().sizeBytes)
        assertTrue(writer.write(ByteArray(40), 40))   // rotates into a second part
        val parts = store.current().associateBy { it.id }
        // After rotation, the first part keeps its 80 bytes and is no longer flagged as recording.
        // The second part gets the id r1_2 and the title "Match (2)".
        assertEquals(80L to false, parts.getValue("r1").let { it.sizeBytes to it.recording })
        assertEquals("Match (2)", parts.getValue("r1_2").title)
        writer.close()

        // Removing a part also deletes its file from disk.
        assertTrue(store.remove("r1"))
        assertFalse(File(parts.getValue("r1").path).exists())
        store.remove("r1_2")
        assertFalse(writer.save())                     // deleted while recording: stop
        assertTrue(store.current().isEmpty())
    }

    @Test fun sessionIsSavedRestoredAndCleared() = runBlocking {
        val store = SessionStore(ctx)
        assertNull(store.current())
        store.save("http://panel", "ann", "pw", "Europe/Rome")
        store.saveServers(listOf("http://panel", "http://backup"))
        // The fifth field comes out as the panel passed to save, and the list is the one passed to
        // saveServers.
        assertEquals(SessionStore.Session("http://panel", "ann", "pw", "Europe/Rome", "http://panel",
            listOf("http://panel", "http://backup")), store.current())
        store.clear()
        assertNull(store.current())
    }
}
