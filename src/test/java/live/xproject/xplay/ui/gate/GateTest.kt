package live.xproject.xplay.ui.gate

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.AccountsDestination
import live.xproject.xplay.LoginComposable
import live.xproject.xplay.PaywallComposable
import live.xproject.xplay.ProfilesDestination
import live.xproject.xplay.R
import live.xproject.xplay.TrialEndedComposable
import live.xproject.xplay.TrialStartComposable
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.components.LockPromptHost
import live.xproject.xplay.ui.components.PinThrottle
import live.xproject.xplay.ui.login.LoginViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The way in, each job from its route on the stand-ins. The licence stand-in refuses, so these
 * begin behind the check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class GateTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so it reads the application Robolectric set up for the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int) = app.getString(id)

    @Before fun setUp() = StandIns.start()

    @After fun wipe() = runBlocking {
        // The recomposer only exists in tests that called host; cancelling it ends its recompose
        // loop so that it does not run into the next test.
        if (::recomposer.isInitialized) recomposer.cancel()
        // The PIN throttle's wrong count and lockout end live outside any one test, so both go
        // back to zero.
        ParentalLock.cancel(); PinThrottle.wrong = 0; PinThrottle.until = 0
        ServiceLocator.xtream.logout()
        // first() takes the saved list once, and each account is then removed by its key.
        ServiceLocator.accounts.accounts.first().forEach { ServiceLocator.accounts.remove(it.key) }
        val profiles = ServiceLocator.profiles
        profiles.currentProfiles().forEach { profiles.delete(it) }
        // Undoes the master PIN set in the lockout test by storing an empty PIN with false.
        profiles.setMasterPin("", false)
    }

    /**
     * A NavHost started at [start] running [route]; the other routes only say where they are. It
     * composes under a recomposer on the main thread, as the app's window recomposer: the rule's
     * own resumes the screens' coroutines on the network's threads, where navigating throws.
     */
    private fun host(start: String, route: @Composable AnimatedContentScope.(NavBackStackEntry, NavHostController, CoroutineScope) -> Unit) {
        // The recomposer's context carries stillSpinners, so infinite animations composed under it
        // suspend instead of asking for frames.
        recomposer = Recomposer(AndroidUiDispatcher.Main + stillSpinners)
        // runRecomposeAndApplyChanges suspends for as long as the recomposer lives; it runs on the
        // main dispatcher and ends when wipe cancels the recomposer.
        CoroutineScope(AndroidUiDispatcher.Main).launch { recomposer.runRecomposeAndApplyChanges() }
        rule.runOnUiThread {
            rule.activity.setContentView(ComposeView(rule.activity).apply {
                // Linking the view to this recomposer makes its composition run there instead of
                // under the window's default.
                setParentCompositionContext(recomposer)
                setContent {
                    val nav = rememberNavController()
                    val scope = rememberCoroutineScope()
                    NavHost(nav, start) {
                        composable(start) { route(it, nav, scope) }
                        // minus(start) keeps a route from being registered twice when the test
                        // starts at one of these three.
                        listOf("profiles", "login", "home").minus(start).forEach { r -> composable(r) { Text("at $r") } }
                    }
                    // LockPromptHost sits beside the NavHost, so the ParentalLock PIN dialog can
                    // appear over whatever route is shown.
                    LockPromptHost()
                }
            })
        }
    }
    private lateinit var recomposer: Recomposer
    // Robolectric moves its clock on at each frame asked for: a spinner's endless frames would run it
    // on without end (past the pairing's 5 minutes). Endless animations wait, as under the rule's own.
    private val stillSpinners = object : InfiniteAnimationPolicy {
        // Never resumes, so the animation's block never runs and its frame loop stays suspended
        // until it is cancelled.
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /** Runs the main looper's frames and posts, its clock moved on by [ms]. */
    private fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Waits for the UI (and the stand-ins behind it). */
    private fun until(what: () -> Boolean) {
        // The limit is 20 s of wall-clock time, not looper time, which frames keeps moving on.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            // On timeout the message carries the semantics tree, so the screen that failed can be
            // read from it.
            check(System.currentTimeMillis() < end) { "timed out " + dump() }
            frames()
            Thread.sleep(20)
        }
    }
    /**
     * Dialogs have roots of their own, so every root is printed, each down to nine levels.
     */
    private fun dump() = rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices
        .joinToString("\n") { rule.onAllNodes(isRoot())[it].printToString(9) }
    private fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first match once it appears, then runs a frame so the click can take effect.
     */
    private fun tap(text: String) { until { seen(text) }; rule.onAllNodesWithText(text)[0].performClick(); frames() }
    private fun field(label: String, text: String) {
        // Waits for an editable node whose text contains the label, since a field's label is
        // merged into its text semantics.
        until { rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement sets the whole value at once instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text); frames()
    }
    /** A PIN typed key by key, as on a remote (the dialog submits at the 4th digit). */
    private fun pin(text: String) = (1..text.length).forEach { field(str(R.string.enter_master_pin), text.take(it)) }

    @Test fun paywallShowsTheRefusalAndTheBuyPage() {
        host("paywall") { e, nav, scope -> PaywallComposable(scope, nav)(this, e) }
        field("Code", "abcd1234")
        tap(str(R.string.paywall_activate))
        until { seen("This activation code is not valid.") }
        tap(str(R.string.paywall_get))
        // nextStartedActivity is the intent the buy button sent; it must be an ACTION_VIEW for the
        // buy page.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://paywall-site.example/player.html", sent.dataString)
    }

    @Test fun trialStartShowsTheRefusal() {
        host("trial_start") { e, nav, _ -> TrialStartComposable(nav)(this, e) }
        tap("START FREE TRIAL")
        until { seen("No free trial is available right now.") }
        tap("I already have a login")
        until { seen("at login") }
    }

    @Test fun trialEndedRechecksTheExpiryAgainstThePanel() {
        // An expired line's saved session: the re-check finds it still expired.
        runBlocking {
            // Saving the expired line and then restoring it makes it the current session without a
            // login call.
            ServiceLocator.session.save(StandIns.PANEL, "expired", "expired123")
            ServiceLocator.xtream.restore()
        }
        host("trial_ended") { e, nav, _ -> TrialEndedComposable(nav)(this, e) }
        tap("I have subscribed")
        until { seen("Still not active") }
        // Logging in as demo replaces the session with an active line, so the second tap gets
        // through.
        runBlocking { assertTrue(ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").isSuccess) }
        tap("I have subscribed")
        until { seen("at profiles") }
    }

    @Test fun loginWithHostPortUserAndPassword() {
        host("login") { e, nav, _ -> LoginComposable(nav)(this, e) }
        field("Server", "127.0.0.1")
        field("Port", "8080")
        field("Username", "demo")
        tap(str(R.string.login_button))
        // With the password still empty, the form shows the empty-fields message and stays on
        // login.
        until { seen(str(R.string.login_empty_fields)) }
        field("Password", "demo123")
        tap(str(R.string.login_button))
        until { seen("at profiles") }
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
        val saved = runBlocking { ServiceLocator.accounts.accounts.first() }
        // A saved account's key is the server URL built from host and port, then a pipe, then the
        // username.
        assertEquals(listOf("http://127.0.0.1:8080|demo"), saved.map { it.key })
    }

    @Test fun loginByPhonePairing() {
        lateinit var model: LoginViewModel
        // model is captured from inside the route's composition, so the test can call into it
        // directly.
        host("login") { e, nav, _ -> model = viewModel(); LoginComposable(nav)(this, e) }
        until { seen(str(R.string.login_button)) }
        // This build's self-service form offers no phone button: the model's own entry.
        rule.runOnUiThread { model.startPairing() }
        until { seen("Code: ") }
        // The code is read from the model's state once the screen shows it, and then checked
        // against the text on screen.
        val code = model.state.value.pairCode!!
        assertTrue(seen("Code: $code"))
        rule.onNodeWithContentDescription("QR code").assertExists()
        // The phone's side: the pairing page gets the portal, user and password.
        URL("https://pairing.example/pair.php?c=$code&portal=${StandIns.PANEL}&user=demo&pass=demo123").readText()
        until { seen("at profiles") }
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
    }

    /** Each way's refusals, with the account status's own string. */
    @Test fun loginErrorsPerAccountStatusAndCode() {
        lateinit var model: LoginViewModel
        host("login") { e, nav, _ -> model = viewModel(); LoginComposable(nav)(this, e) }
        until { seen(str(R.string.login_button)) }
        // Runs an action on the UI thread, waits until loading is false, then returns the error
        // the model ended with, where null means none.
        fun error(go: LoginViewModel.() -> Unit): String? {
            rule.runOnUiThread { model.go() }
            until { !model.state.value.loading }
            return model.state.value.error
        }
        fun self(host: String, port: String, user: String, pass: String) = error {
            onHost(host); onPort(port); onUsername(user); onPassword(pass); loginSelf()
        }
        // An empty host and port give login_no_server.
        assertEquals(str(R.string.login_no_server), self("", "", "demo", "demo123"))
        assertEquals(str(R.string.login_failed), self("127.0.0.1", "8080", "demo", "wrong"))
        assertEquals(str(R.string.account_expired), self("127.0.0.1", "8080", "expired", "expired123"))
        assertEquals(str(R.string.account_banned), self("127.0.0.1", "8080", "banned", "banned123"))
        assertEquals(str(R.string.account_disabled), self("127.0.0.1", "8080", "disabled", "disabled123"))
        // Port 1 must give the server-down error rather than a failed login.
        assertEquals(str(R.string.login_server_down), self("127.0.0.1", "1", "demo", "demo123"))
        fun code(code: String) = error { onCode(code); loginWithCode() }
        // Both a short code and an unknown eight-digit code give code_invalid, while 48151623 ends
        // with no error and leads on to profiles.
        assertEquals(str(R.string.code_invalid), code("1234"))
        assertEquals(str(R.string.code_invalid), code("12345678"))
        assertEquals(null, code("48151623"))
        until { seen("at profiles") }
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
    }

    @Test fun accountsSwitchRemoveAndAdd() {
        runBlocking {
            // The upsert order sets the row order: demo, trial, banned.
            ServiceLocator.accounts.upsert(SavedAccount(StandIns.PANEL, "demo", "demo123"))
            ServiceLocator.accounts.upsert(SavedAccount(StandIns.PANEL, "trial", "trial123"))
            ServiceLocator.accounts.upsert(SavedAccount(StandIns.PANEL, "banned", "banned123"))
        }
        host("accounts") { e, nav, _ -> AccountsDestination(e, nav) }
        until { seen("banned") }
        // Removing one: the bin in trial's row (rows in the order they were saved).
        rule.onAllNodes(hasContentDescription("Remove"))[1].performClick()
        until { !seen("trial") }
        tap("banned")
        // The banned line cannot sign in, so switching to it shows the login failure.
        until { seen(str(R.string.login_failed)) }
        tap("demo")
        // A saved account that works goes straight to home.
        until { seen("at home") }
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
    }

    @Test fun addAccountGoesToLogin() {
        host("accounts") { e, nav, _ -> AccountsDestination(e, nav) }
        until { seen("Accounts") }
        rule.onNodeWithContentDescription("Add account").performClick()
        until { seen("at login") }
    }

    @Test fun profileWithPinAsksItAndAWrongOneIsRefused() {
        host("profiles") { e, nav, _ -> ProfilesDestination(nav)(this, e) }
        until { seen("Main") }
        // The add card's circle: after Main's avatar and pencil, the last clickable beside its label.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(str(R.string.add_profile)))).onLast().performClick()
        field(str(R.string.profile_name), "Ana")
        field(str(R.string.set_pin), "1234")
        tap(str(R.string.save))
        until { seen("Ana") }
        // The click needs a node whose text is exactly "A", while the wait before it also matches
        // "Ana".
        tap("A")
        pin("0000")
        until { seen(str(R.string.wrong_pin)) }
        pin("1234")
        until { seen("at home") }
        val ana = runBlocking { ServiceLocator.profiles.currentProfiles().single { it.name == "Ana" } }
        // Once the PIN opens her profile, Ana's id must be the active one.
        assertEquals(ana.id, runBlocking { ServiceLocator.profiles.currentActiveId() })
    }

    /** ParentalLock's prompt: a wrong PIN says so, five lock the dialog for 30 s, the right one opens. */
    @Test fun pinPromptLocksOutAfterWrongPins() {
        runBlocking { ServiceLocator.profiles.setMasterPin("4321", true) }
        host("home") { _, _, _ -> Text("home") }
        until { seen("home") }
        var opened = false
        // Both run on the UI thread; relock comes before ask, so the prompt is asked from a locked
        // state.
        rule.runOnUiThread { ParentalLock.relock(); ParentalLock.ask { opened = true } }
        pin("0000")
        until { seen(str(R.string.wrong_pin)) }
        // Four more wrong PINs make five in all, which starts the lockout.
        repeat(4) { pin("0000") }
        until { seen("Too many attempts") }
        pin("4321")
        // Checked right after typing: the right PIN does not open while the lockout runs.
        assertTrue(!opened)
        // Moves the looper clock on by 31 s, past the 30 s lockout.
        frames(31_000)
        pin("4321")
        until { opened }
        assertTrue(ParentalLock.isUnlocked())
    }
}
