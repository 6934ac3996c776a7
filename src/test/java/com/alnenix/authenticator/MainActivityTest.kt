package com.alnenix.authenticator

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper.getMainLooper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.alnenix.authenticator.data.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PhoneTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String, seconds: Long = 0) =
        until(seconds) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun press(text: String) = rule.onNodeWithText(text).performClick()
    private fun unlock() = ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    private fun home() = launch().also {
        press("Unlock")
        unlock()
        shows("Anna Lee")
    }

    private fun loginRequest() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .find { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.notify_login_title) }

    @Test fun pairFromPairScreen() {
        launch()
        press("Pair")
        shows("Enter your CRM username or mobile number, and your password or PIN.")
        field("CRM username or mobile number").performTextInput("anna")
        field("Password or PIN").performTextInput("sunrise42")
        press("Pair")
        shows("A 4-digit code was sent to a***@example.com.")
        field("4-digit code from your email").performTextInput("12")
        press("Confirm pairing")
        unlock()
        shows("Enter the 4-digit code from your email.")
        field("4-digit code from your email").performTextReplacement(code())
        press("Confirm pairing")
        unlock()
        shows("Staff")
        assertTrue(SecureStore(app).isPaired)
        assertEquals(AuthWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun unlockFromLockScreen() {
        pair()
        val scenario = launch()
        press("Unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Unlock cancelled.")
        shows("Unlock cancelled.")
        rule.onNodeWithText("Unlock").assertExists()
        press("Unlock")
        unlock()
        shows("No login is waiting.")
        scenario.onActivity { ViewModelProvider(it)[AuthViewModel::class.java].lock() }
        shows("Unlock")
        unlock()
        shows("No login is waiting.")
    }

    @Test fun approveAndDeclineFromHome() {
        pair()
        home()
        crm("web_login")
        shows("Approve", seconds = 4)
        press("Approve")
        unlock()
        until { crm.logins["anna"] == "approved" }
        shows("CRM login approved.")
        crm("web_login")
        shows("Decline", seconds = 4)
        press("Decline")
        until { crm.logins["anna"] == "declined" }
        shows("No login is waiting.")
    }

    @Test fun unpairFromHomeStopsWatchAndNotifications() {
        pair()
        home()
        LoginNotifier.showLoginRequest(app)
        press("Unpair this phone")
        shows("Pair this phone with the CRM")
        assertFalse(SecureStore(app).isPaired)
        assertEquals(AuthWatchService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(loginRequest())
    }

    @Test fun unpairedByTheCrmShowsPairScreen() {
        pair()
        home()
        crm("unpair_device")
        shows("This phone was unpaired. Pair again.", seconds = 4)
        rule.onNodeWithText("Pair").assertExists()
        assertFalse(SecureStore(app).isPaired)
    }

    @Test fun watchPostsTheLoginRequestWhileAwayAndItsTapAsksTheUnlock() {
        pair()
        crm("web_login")
        AppVisibility.setResumed(true)
        val service = Robolectric.buildService(AuthWatchService::class.java).create().startCommand(0, 1).get()
        val watch = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notify_watch_text), watch.extras.getString(Notification.EXTRA_TEXT))
        Thread.sleep(500)
        shadowOf(getMainLooper()).idle()
        assertNull(loginRequest())
        AppVisibility.setResumed(false)
        until(4) { loginRequest() != null }
        launch(shadowOf(loginRequest()!!.contentIntent).savedIntent)
        shows("A website login is waiting.")
        unlock()
        shows("Approve")
        assertNull(loginRequest())
        SecureStore(app).clear()
        until(4) { shadowOf(service).isStoppedBySelf }
    }

    @Test fun asksForNotificationsAndBatteryOnce() {
        pair()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        launch().onActivity { activity ->
            shows("Unlock")
            assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            shadowOf(activity).clearNextStartedActivities()
            power.setIgnoringBatteryOptimizations(app.packageName, true)
            BatteryHints.askOnce(activity)
            assertNull(shadowOf(activity).nextStartedActivity)
            power.setIgnoringBatteryOptimizations(app.packageName, false)
            activity.onRequestPermissionsResult(71, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
            BatteryHints.askOnce(activity)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
