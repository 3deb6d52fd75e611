package live.xproject.xplay.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.Pairing
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Portal
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.data.repository.LineRefused
import live.xproject.xplay.data.repository.ServerUnreachable

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val config = ServiceLocator.config
    private val xtream = ServiceLocator.xtream

    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    val selfProvision = true

    private fun str(id: Int) = getApplication<Application>().getString(id)

    // Portal fan-out returns a failure per host it tried. Keep the most useful of them: prefer a
    // definite "your account is expired/banned/disabled" over a network one from a host that did not
    // answer.
    private fun keepBest(
        sofar: Result<UserInfo>?, next: Result<UserInfo>,
    ): Result<UserInfo> = when {
        next.exceptionOrNull() is LineRefused -> next // a host answered and said no: that is final
        sofar == null                         -> next
        // A network failure so far gives way to any later failure, so an answer from a host that
        // did respond is shown in its place. Any other kept failure stays, even when the next host
        // only fails to connect.
        sofar.exceptionOrNull() is ServerUnreachable -> next
        else                                          -> sofar
    }

    private fun isFinal(r: Result<UserInfo>) = r.exceptionOrNull() is LineRefused

    // Turn the most decisive failure into text the person holding the remote can act on.
    private fun signInError(last: Result<UserInfo>?): String {
        // No attempt at all (null) has no exception and falls through to the generic failure text.
        val e = last?.exceptionOrNull()
        return when (e) {
            is LineRefused    -> when (e.issue) {
                AccountIssue.EXPIRED    -> str(R.string.account_expired)
                AccountIssue.BANNED     -> str(R.string.account_banned)
                AccountIssue.DISABLED   -> str(R.string.account_disabled)
                AccountIssue.UNREACHABLE -> str(R.string.login_server_down)
            }
            is ServerUnreachable -> str(R.string.login_server_down)
            else                 -> str(R.string.login_failed)
        }
    }

    init {
        loadConfig()
    }

    fun loadConfig() {
        _state.update { it.copy(configLoading = true) }
        viewModelScope.launch {
            val cfg = config.load()
            val portals = cfg.portals
                .ifEmpty { cfg.primaryPortal?.let { listOf(Portal("Default", it)) } ?: emptyList() }
            _state.update { it.copy(portals = portals, selectedPortal = portals.firstOrNull(), configLoading = false) }
        }
    }

    fun onUsername(v: String) = _state.update { it.copy(username = v, error = null) }
    fun onPassword(v: String) = _state.update { it.copy(password = v, error = null) }
    /**
     * At most 8 digits are kept here, and loginWithCode accepts exactly 8.
     */
    fun onCode(v: String) = _state.update { it.copy(code = v.filter(Char::isDigit).take(8), error = null) }
    fun onHost(v: String) = _state.update { it.copy(host = v.trim(), error = null) }
    /**
     * Only digits are kept, at most 6.
     */
    fun onPort(v: String) = _state.update { it.copy(port = v.filter(Char::isDigit).take(6), error = null) }
    fun onPortal(p: Portal) = _state.update { it.copy(selectedPortal = p) }
    fun setUseCode(useCode: Boolean) = _state.update { it.copy(useCode = useCode, error = null) }

    // Assemble an Xtream portal URL from the self-provision host + port. Tolerates a scheme and/or an
    // embedded :port in the host field.
    private fun buildPortal(host: String, port: String): String {
        var h = host.trim().removeSuffix("/")
        val p = port.trim()
        val hasScheme = "://" in h
        val withoutScheme = if (hasScheme) h.substringAfter("://") else h
        val endsWithPort = withoutScheme.substringBefore('/').contains(":")
        if (p.isNotEmpty() && !endsWithPort) h = "$h:$p"
        // The scheme is added last, so the colon test above only sees a port, not the "://".
        if (!hasScheme) h = "http://$h"
        return h
    }

    // Null when this device may keep the session; otherwise the session is dropped again and the
    // reason to show is returned.
    private suspend fun deviceRefusal(user: String): String? {
        val verdict = DeviceGuard.check(getApplication<Application>(), user, true)
        // Both conditions must hold. An allowed verdict that also asks for sign-out still drops
        // the session.
        if (verdict.allowed && !verdict.signout) return null
        // A failed logout is ignored so that the refusal reason is still returned.
        runCatching { xtream.logout() }
        // A blank reason from the check falls back to the generic failure text.
        return verdict.reason.ifBlank { str(R.string.login_failed) }
    }

    fun loginSelf() {
        val s = _state.value
        if (s.host.isBlank()) {
            _state.update { it.copy(error = str(R.string.login_no_server)) }; return
        }
        val portal = buildPortal(s.host, s.port)
        // The trimmed values are the ones sent to the server and saved.
        val u = s.username.trim(); val p = s.password.trim()
        if (u.isBlank() || p.isBlank()) {
            _state.update { it.copy(error = str(R.string.login_empty_fields)) }; return
        }
        // loading is set before the coroutine starts and is cleared in each of its update branches.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = xtream.login(portal, u, p)
            val ok = result.isSuccess
            if (ok) {
                val refusal = deviceRefusal(u)
                if (refusal != null) {
                    _state.update { it.copy(loading = false, error = refusal) }; return@launch
                }
                ServiceLocator.accounts.upsert(SavedAccount(xtream.portalUrl, u, p))
            }
            _state.update {
                if (ok) it.copy(loading = false, success = true)
                else it.copy(loading = false, error = signInError(result))
            }
        }
    }

    fun loginWithCode() {
        val code = _state.value.code.trim()
        if (code.length != 8) {
            _state.update { it.copy(error = str(R.string.code_invalid)) }; return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val self = config.resolveCode(code)
            // A code that resolves without portals or a username is treated the same as an unknown
            // code.
            if (self == null || self.portals.isEmpty() || self.username.isBlank()) {
                _state.update { it.copy(loading = false, error = str(R.string.code_invalid)) }; return@launch
            }
            var ok = false
            var lastFailure: Result<UserInfo>? = null
            // Try each portal until one signs in; stop early once a portal refuses the line outright.
            for (portal in self.portals) {
                val attempt = xtream.login(portal.url, self.username, self.password)
                lastFailure = keepBest(lastFailure, attempt)
                if (attempt.isSuccess) { ok = true; break }
                if (isFinal(attempt)) break   // the portal answered — stop asking the rest
            }
            if (ok) {
                val refusal = deviceRefusal(self.username)
                if (refusal != null) {
                    _state.update { it.copy(loading = false, error = refusal) }
                    return@launch
                }
                // Remember this account and every portal the code resolved to.
                ServiceLocator.accounts.upsert(
                    SavedAccount(xtream.homePortalUrl, self.username, self.password),
                )
                // Every resolved portal is remembered, including ones the loop never tried.
                xtream.rememberServers(self.portals.map { it.url })
            }
            _state.update {
                if (ok) it.copy(loading = false, success = true)
                else it.copy(loading = false, error = signInError(lastFailure))
            }
        }
    }

    // ---- TV pairing ----
    fun startPairing() {
        viewModelScope.launch {
            val code = withContext(Dispatchers.IO) { Pairing.newCode() }
            if (code == null) { _state.update { it.copy(error = str(R.string.login_failed)) }; return@launch }
            _state.update { it.copy(pairCode = code, error = null) }
            // Poll every 2s for ~5 min; abandon cleanly if the user cancels (pairCode cleared).
            repeat(150) {
                delay(2000)
                // Checked after the delay, so a cancel during the wait stops the loop before the
                // next poll. A new pairing with a different code also stops this one.
                if (_state.value.pairCode != code) return@launch
                val creds = withContext(Dispatchers.IO) { Pairing.poll(code) }
                if (creds != null) {
                    // The code is cleared first, so the screen leaves the pairing view while
                    // sign-in runs.
                    _state.update { it.copy(loading = true, pairCode = null) }
                    // Use the server the pairing dealt, or else every configured portal.
                    var ok = false
                    var lastFailure: Result<UserInfo>? = null
                    // When pairing gives no server and no portals are configured, the loop does
                    // not run. The error then comes from a null failure, which is the generic
                    // text.
                    val pairList = if (creds.portal.isNotBlank()) listOf(creds.portal)
                        else _state.value.portals.map { it.url }
                    for (portal in pairList) {
                        val attempt = xtream.login(portal, creds.user, creds.pass)
                        lastFailure = keepBest(lastFailure, attempt)
                        if (attempt.isSuccess) { ok = true; break }
                        if (isFinal(attempt)) break
                    }
                    if (ok) {
                        val refusal = deviceRefusal(creds.user)
                        if (refusal != null) {
                            _state.update { it.copy(loading = false, error = refusal) }
                            return@launch
                        }
                        ServiceLocator.accounts.upsert(SavedAccount(xtream.homePortalUrl, creds.user, creds.pass))
                        xtream.rememberServers(pairList)
                    }
                    _state.update {
                        if (ok) it.copy(loading = false, success = true)
                        else it.copy(loading = false, error = signInError(lastFailure))
                    }
                    // One set of credentials ends the pairing, whether sign-in succeeded or not.
                    return@launch
                }
            }
            // Timed out — clear the code so the screen can offer to start over.
            _state.update { it.copy(pairCode = null) }
        }
    }

    fun cancelPairing() = _state.update { it.copy(pairCode = null) }

    // ================= provider login =================
    fun login() {
        val s = _state.value
        val list = s.portals
        if (list.isEmpty()) {
            _state.update { it.copy(error = str(R.string.login_no_server)) }; return
        }
        val u = s.username.trim(); val p = s.password.trim()
        if (u.isBlank() || p.isBlank()) {
            _state.update { it.copy(error = str(R.string.login_empty_fields)) }; return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            var ok = false
            var lastFailure: Result<UserInfo>? = null
            // Walk the portal fan-out. Succeed as soon as one portal answers; if ALL refuse, keep the
            // most DECISIVE failure — a refusal or an expired account beats a connection error,
            // because that is the one worth showing.
            for (portal in list) {
                val attempt = xtream.login(portal.url, u, p)
                lastFailure = keepBest(lastFailure, attempt)
                if (attempt.isSuccess) { ok = true; break }
                if (isFinal(attempt)) break
            }
            if (ok) {
                val refusal = deviceRefusal(u)
                if (refusal != null) {
                    _state.update {
                        it.copy(loading = false, error = refusal)
                    }
                    return@launch
                }
                // Success — remember the account and every portal it fanned to.
                ServiceLocator.accounts.upsert(
                    SavedAccount(xtream.homePortalUrl, u, p),
                )
                // Every configured portal is remembered, not just the one that answered.
                xtream.rememberServers(list.map { it.url })
            }
            _state.update {
                if (ok)
                    it.copy(loading = false, success = true)
                else if (lastFailure != null) // the fan-out exhausted; the most decisive error it saw
                    it.copy(loading = false, error = signInError(lastFailure))
                else
                    it.copy(loading = false, error = str(R.string.login_failed))
            }
        }
    }
}
