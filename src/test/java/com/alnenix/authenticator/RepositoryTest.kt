package com.alnenix.authenticator

import com.alnenix.authenticator.data.AuthRepository
import com.alnenix.authenticator.data.SecureStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest : PhoneTest() {
    private val repo by lazy { AuthRepository(SecureStore(app)) }

    @Test fun pairsWithTheEmailedCodeOnly() = runBlocking {
        assertEquals("Wrong account or password.", repo.pairStart("anna", "sunset").exceptionOrNull()?.message)
        val start = repo.pairStart(" 0412000111 ", "sunrise42").getOrThrow()
        assertEquals("a***@example.com", start.emailHint)
        val wrong = "%04d".format((code().toInt() + 1) % 10000)
        assertEquals("Wrong code.", repo.pairConfirm(start.pairToken!!, wrong).exceptionOrNull()?.message)
        assertFalse(repo.isPaired())
        repo.pairConfirm(start.pairToken!!, code()).getOrThrow()
        assertTrue(repo.isPaired())
        assertEquals("Anna Lee" to "Staff", repo.displayName() to repo.userType())
    }

    @Test fun resendMailsANewCodeThatWorks() = runBlocking {
        val vm = AuthViewModel(app)
        vm.resendPairCode()
        assertEquals("Start pairing again to send a new email code.", vm.state.value.error)
        val token = repo.pairStart("anna", "sunrise42").getOrThrow().pairToken!!
        crm.outbox.clear()
        repo.pairResend(token).getOrThrow()
        repo.pairConfirm(token, code()).getOrThrow()
        assertTrue(repo.isPaired())
    }

    @Test fun oddRepliesFailWithTheirOwnMessages(): Unit = runBlocking {
        MockWebServer().use { server ->
            System.setProperty("crm.url", server.url("/").toString())
            server.enqueue(MockResponse().setBody("""{"ok":true,"pending":true}"""))
            assertEquals("Could not start pairing.", repo.pairStart("anna", "sunrise42").exceptionOrNull()?.message)
            server.enqueue(MockResponse().setResponseCode(401).setBody("Unauthorized"))
            assertEquals("Device is not recognised. Pair again.", repo.pairConfirm("t", "1234").exceptionOrNull()?.message)
            server.enqueue(MockResponse().setResponseCode(502).setBody("<html>"))
            assertEquals("Could not reach CRM.", repo.pairResend("t").exceptionOrNull()?.message)
            server.enqueue(MockResponse().setResponseCode(500))
            assertEquals("Empty response.", repo.pairResend("t").exceptionOrNull()?.message)
        }
    }
}
