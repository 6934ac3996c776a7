/*
 * Hosts the authenticator's single Compose UI and picks the pairing, lock or home screen from the
 * view model's state flow. A notification tap, whether on launch or on a new intent, marks the
 * view model as needing an unlock for the pending request. Once paired, it asks for the
 * notification permission on Android 13 and later and starts AuthWatchService. Confirming pairing,
 * unlocking and approving a login all go through DeviceLock via withLock, and lock errors flow
 * back into the view model. Resume and pause report visibility to AppVisibility and clear any
 * login notification.
 */
package com.alnenix.authenticator

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alnenix.authenticator.data.SecureStore
import com.alnenix.authenticator.ui.HomeScreen
import com.alnenix.authenticator.ui.LockScreen
import com.alnenix.authenticator.ui.PairScreen
import com.alnenix.authenticator.ui.theme.HkAuthTheme

class MainActivity : FragmentActivity() {
    companion object {
        /**
         * Request code for the notification permission prompt, matched in
         * onRequestPermissionsResult.
         */
        private const val REQ_NOTIFY = 71
    }

    private val viewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowOverLockScreen()
        // Runs before setContent, so the unlock requirement is already in the view model when the
        // first composition reads state.
        handleNotifyIntent(intent)
        enableEdgeToEdge()
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()

            // Keyed on paired, so it runs at first composition and again each time the flag flips;
            // for example, after confirmPairing sets it true, ensureWatch runs once. When the flag
            // is false it does nothing.
            LaunchedEffect(state.paired) {
                if (state.paired) ensureWatch()
            }

            HkAuthTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Branch order matters: an unpaired state shows PairScreen even if unlocked is
                    // true, and HomeScreen needs both flags.
                    when {
                        !state.paired -> PairScreen(
                            state = state,
                            onAccountChange = viewModel::onAccount,
                            onSecretChange = viewModel::onSecret,
                            onEmailCodeChange = viewModel::onEmailCode,
                            onPairClick = viewModel::startPairing,
                            onConfirmPair = {
                                withLock(
                                    title = "Confirm pairing",
                                    subtitle = "Unlock this phone to finish pairing."
                                ) { viewModel.confirmPairing() }
                            },
                            onResendPairCode = viewModel::resendPairCode
                        )
                        !state.unlocked -> LockScreen(
                            state = state,
                            onUnlock = {
                                withLock(
                                    title = "Unlock HK-Authenticator",
                                    subtitle = "Use fingerprint, face, PIN, pattern, or password."
                                ) { viewModel.markUnlocked() }
                            }
                        )
                        else -> HomeScreen(
                            state = state,
                            onApprove = {
                                withLock(
                                    title = "Approve CRM login",
                                    subtitle = "Unlock to confirm this website sign-in."
                                ) { viewModel.approveLogin() }
                            },
                            onDeny = viewModel::denyLogin,
                            onUnpair = viewModel::unpair
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent the new one, so the rewrite done in
        // handleNotifyIntent sticks to the current intent.
        setIntent(intent)
        handleNotifyIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.setResumed(true)
        // The app is now on screen, so the login request notification is dismissed.
        LoginNotifier.cancelLoginRequest(this)
        startWatchIfPaired()
    }

    override fun onPause() {
        AppVisibility.setResumed(false)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether the permission was granted or denied, since grantResults is never read.
        if (requestCode == REQ_NOTIFY) {
            startWatchIfPaired()
            BatteryHints.askOnce(this)
        }
    }

    private fun allowOverLockScreen() {
        // API 27 and up use the activity methods; older versions fall back to the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun handleNotifyIntent(intent: Intent?) {
        // Either the custom action or the hka_from_notify extra counts as a tap.
        val fromTap = intent?.action == "com.alnenix.authenticator.OPEN_APPROVE" ||
            intent?.getBooleanExtra("hka_from_notify", false) == true
        if (fromTap) {
            // A missing hka_waiting extra defaults to true, so a request is treated as still
            // waiting.
            val waiting = intent?.getBooleanExtra("hka_waiting", true) ?: true
            viewModel.requireUnlockForRequest(waiting)
            // Clearing the action and the marker extra keeps the same intent from being taken as a
            // tap again, for example when onCreate reruns after recreation.
            intent?.action = Intent.ACTION_MAIN
            intent?.removeExtra("hka_from_notify")
        }
    }

    private fun ensureWatch() {
        // Reads pairing from SecureStore rather than the composed state.
        if (!SecureStore(this).isPaired) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission request is async, so the service starts now, and the battery hint
            // waits for the permission result callback.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
            startWatchIfPaired()
            return
        }
        startWatchIfPaired()
        BatteryHints.askOnce(this)
    }

    private fun startWatchIfPaired() {
        if (SecureStore(this).isPaired) AuthWatchService.start(this)
    }

    private fun withLock(title: String, subtitle: String, onOk: () -> Unit) {
        // Passes onOk straight to DeviceLock.prompt, and any message from its error callback
        // becomes the view model's error through setError.
        DeviceLock.prompt(this, title, subtitle, onOk) { msg -> viewModel.setError(msg) }
    }
}
