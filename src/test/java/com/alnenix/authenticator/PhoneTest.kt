package com.alnenix.authenticator

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.alnenix.authenticator.data.AuthRepository
import com.alnenix.authenticator.data.SecureStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreStandIn
import stubs.StubCrm

/** The phone and the CRM of each test: the keystore stand-in, a screen lock, a fresh stand-in CRM. */
abstract class PhoneTest {
    lateinit var crm: StubCrm
    val app: Application get() = getApplicationContext()

    @Before fun phoneAndCrm() {
        // The view model factory keeps the first test's Application in a static; each test has its own.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        AndroidKeyStoreStandIn.install()
        crm = StubCrm().start(0)
        System.setProperty("crm.url", crm.url)
        val lock = app.getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(lock).setCanAuthenticate(true)
    }

    @After fun stopCrm() = crm.stop()

    /** The CRM's own side: an action on anna's account. */
    fun crm(action: String) = crm.handle(mapOf("action" to action, "account" to "anna"), null)

    fun code() = crm.outbox.getValue("anna.lee@example.com")

    /** Pairs anna's phone through the app's repository. */
    fun pair(): AuthRepository = AuthRepository(SecureStore(app)).also { repo ->
        runBlocking { repo.pairConfirm(repo.pairStart("anna", "sunrise42").getOrThrow().pairToken!!, code()).getOrThrow() }
    }

    /** Lets [seconds] pass on the phone, then runs the main looper until [done] or 5 s. */
    fun until(seconds: Long = 0, done: () -> Boolean) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out")
    }
}
