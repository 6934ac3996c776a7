// The host's part of a start, Robolectric playing the phone: keystore stand-in, a screen lock,
// MainActivity against the CRM at -Dcrm.url; prints the screen after each typed line:
// "Label=text" types, "lock ok"/"lock fail" answers the lock, "" waits 4 s, else presses that text.
package stubs

import android.hardware.biometrics.BiometricManager
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.alnenix.authenticator.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        val lock = getApplicationContext<android.app.Application>().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(lock).setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java)
        show()
        System.`in`.bufferedReader().forEachLine { line ->
            when {
                line == "lock ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                line == "lock fail" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Unlock cancelled.")
                "=" in line -> rule.onNode(hasText(line.substringBefore("=")) and hasSetTextAction())
                    .performTextInput(line.substringAfter("="))
                line.isBlank() -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))
                else -> rule.onNode(hasText(line) and hasClickAction()).performClick()
            }
            show()
        }
    }

    private fun show() {
        repeat(20) { Thread.sleep(25); shadowOf(getMainLooper()).idle() }
        val lines = rule.onRoot().printToString().lines().filter { "Text = " in it || "Role = " in it }
        println(lines.joinToString("\n", postfix = "\n----") { it.trimStart(' ', '|', '-') })
    }
}
