/*
 * Holds the authenticator screen's state in one StateFlow of AuthUiState and runs pairing, login
 * approval and background polling through AuthRepository. Pairing takes two steps: startPairing
 * sends the account and secret and gets back a pair token, then confirmPairing sends that token
 * with the 4-digit email code and marks the device paired and unlocked. While the repository
 * reports the device as paired, a coroutine pings every four seconds and copies the server's
 * waiting flag into state, which approveLogin and denyLogin then answer. Unpairing, or a ping
 * failure that leaves the repository unpaired, resets the state to defaults and cancels the watch
 * service and notifications.
 */
package com.alnenix.authenticator

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alnenix.authenticator.data.AuthRepository
import com.alnenix.authenticator.data.SecureStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built from the application context rather than an Activity, so the repository can outlive
     * screen recreation along with the view model.
     */
    private val repo = AuthRepository(SecureStore(app.applicationContext))
    /**
     * Holds the one polling coroutine; startPing cancels any earlier job before it stores a new
     * one, so only one loop runs at a time.
     */
    private var pingJob: Job? = null

    /**
     * Only paired, displayName and userType are read from the repository at construction; all
     * other fields keep the AuthUiState defaults.
     */
    private val _state = MutableStateFlow(
        AuthUiState(
            paired = repo.isPaired(),
            displayName = repo.displayName(),
            userType = repo.userType(),
        )
    )
    val state: StateFlow<AuthUiState> = _state

    init {
        // Polling restarts here only for a device that is already paired; for a new pairing it
        // starts from confirmPairing.
        if (repo.isPaired()) startPing()
    }

    fun onAccount(v: String) { _state.update { it.copy(account = v, error = null) } }
    fun onSecret(v: String) { _state.update { it.copy(secret = v, error = null) } }
    fun onEmailCode(v: String) {
        // Keeps digits only and at most four of them, so "12a345" becomes "1234", which matches
        // the exact-length check in confirmPairing.
        _state.update { it.copy(emailCode = v.filter (Char::isDigit).take(4), error = null) }
    }
    fun markUnlocked() { _state.update { it.copy(unlocked = true, error = null) } }
    /**
     * Raising lockNonce makes the new state differ even when unlocked was already false, so
     * StateFlow still emits the lock.
     */
    fun lock() { _state.update { it.copy(unlocked = false, lockNonce = it.lockNonce + 1) } }

    fun setError(msg: String) { _state.update { it.copy(busy = false, error = msg) } }

    /**
     * Drops the unlock flag and bumps lockNonce so the user has to unlock again,
     * then cancels the pending login notification.
     */
    fun requireUnlockForRequest(waiting: Boolean) {
        _state.update {
            it.copy(
                unlocked = false,
                waiting = waiting || it.waiting,
                error = null,
                info = null,
                lockNonce = it.lockNonce + 1,
            )
        }
        LoginNotifier.cancelLoginRequest(getApplication())
    }

    fun startPairing() {
        // This snapshot is what the coroutine sends, even if the fields change while the request
        // is running.
        val s = _state.value
        if (s.account.isBlank() || s.secret.isBlank()) {
            _state.update { it.copy(error = "Enter your CRM username or mobile number, and your password or PIN.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // On success the secret is cleared from state, and emailCodeSent switches the screen
            // to code entry. A null token or hint becomes an empty string.
            repo.pairStart(s.account, s.secret).fold(
                onSuccess = { r ->
                    _state.update { it.copy(
                        busy = false,
                        pairToken = r.pairToken ?: "",
                        emailHint = r.emailHint ?: "",
                        emailCodeSent = true,
                        secret = "",
                        info = "A 4-digit code was sent to ${r.emailHint ?: "your email"}.",
                    ) }
                },
                onFailure = { e -> _state.update { it.copy(busy = false, error = e.message ?: "Pairing failed.") } },
            )
        }
    }

    fun confirmPairing() {
        val current = _state.value
        // Needs exactly four digits and a non-blank token left by startPairing.
        if (current.emailCode.length != 4 || current.pairToken.isBlank()) {
            _state.update { it.copy(error = "Enter the 4-digit code from your email.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // Polling and the watch service start only after state already shows paired, so the
            // first ping result lands on a paired state.
            repo.pairConfirm(current.pairToken, current.emailCode).fold(
                onSuccess = { r ->
                    _state.update { it.copy(
                        busy = false,
                        paired = true,
                        unlocked = true,
                        displayName = r.displayName ?: "",
                        userType = r.userType ?: "",
                        pairToken = "",
                        emailCode = "",
                        emailCodeSent = false,
                        info = "Phone paired. Approve CRM logins here using your device lock.",
                    ) }
                    startPing()
                    AuthWatchService.start(getApplication())
                },
                onFailure = { e -> _state.update { it.copy(busy = false, error = e.message ?: "Could not confirm pairing.") } },
            )
        }
    }

    fun approveLogin() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // After a success the message is cleared three seconds later, but only if it is still
            // the approval text, so a newer message is kept. On failure, paired is read again from
            // the repository and polling stops if pairing is gone.
            repo.approve().fold(
                onSuccess = {
                    // Approved: no login is waiting any more.
                    _state.update { it.copy(busy = false, info = "CRM login approved.", waiting = false) }
                    LoginNotifier.cancelLoginRequest(getApplication())
                    // Visually reset to the idle UI after a beat.
                    delay(3000)
                    _state.update { if (it.info == "CRM login approved.") it.copy(info = null) else it }
                },
                onFailure = { e ->
                    _state.update { it.copy(
                        busy = false,
                        error = e.message ?: "Could not approve.",
                        paired = repo.isPaired(),
                    ) }
                    if (!repo.isPaired()) stopPing()
                },
            )
        }
    }

    fun resendPairCode() {
        // Resending needs the token from startPairing. If the response has no hint, the stored
        // hint is kept, and "your email" is used when that is blank too.
        val token = _state.value.pairToken
        if (token.isBlank()) {
            _state.update { it.copy(error = "Start pairing again to send a new email code.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, info = null) }
            repo.pairResend(token).fold(
                onSuccess = { r ->
                    _state.update { it.copy(
                        busy = false,
                        emailHint = r.emailHint ?: it.emailHint,
                        info = "A new 4-digit code was sent to ${r.emailHint ?: it.emailHint.ifBlank { "your email" }}.",
                    ) }
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, error = e.message ?: "Could not resend the email code.") }
                },
            )
        }
    }

    fun denyLogin() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // Unlike approveLogin, a failure here neither re-checks pairing nor stops polling.
            repo.deny().fold(
                onSuccess = {
                    _state.update { it.copy(busy = false, waiting = false, info = "CRM login declined.") }
                    LoginNotifier.cancelLoginRequest(getApplication())
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, error = e.message ?: "Could not decline.") }
                },
            )
        }
    }

    fun unpair() {
        // Local pairing is removed first, so the ping loop's isPaired check also ends it. State
        // then returns to all defaults.
        repo.unpairLocal()
        stopPing()
        AuthWatchService.stop(getApplication())
        LoginNotifier.cancelAll(getApplication())
        _state.value = AuthUiState()
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            // Runs until the job is cancelled or the repository stops reporting a pairing.
            while (isActive && repo.isPaired()) {
                repo.ping().fold(
                    onSuccess = { r ->
                        _state.update { it.copy(
                            paired = true,
                            waiting = r.waiting,
                            displayName = r.displayName ?: it.displayName,
                        ) }
                    },
                    onFailure = { e ->
                        if (!repo.isPaired()) {
                            // A failure while still paired is ignored and retried after the delay;
                            // only a lost pairing tears things down here.
                            AuthWatchService.stop(getApplication())
                            LoginNotifier.cancelAll(getApplication())
                            // State is reset to defaults, keeping only the failure message.
                            _state.value = AuthUiState(error = e.message)
                            // stopPing cancels this same coroutine, and return@launch then leaves
                            // it at once.
                            stopPing()
                            return@launch
                        }
                    },
                )
                // The same four-second wait follows successes and ignored failures alike.
                delay(4000)
            }
        }
    }

    private fun stopPing() {
        pingJob?.cancel()
        // Clearing the reference means a later startPing has no finished job to cancel.
        pingJob = null
    }
}
