/*
 * Tests sign-up, field checks, the wording of server refusals and the keeping or clearing of
 * stored sessions, all against the server started by AppDriver. Some tests drive the real screens
 * by clicking and typing into labelled fields. Others build an AuthViewModel directly, feed it
 * field changes and wait on its state. The session tests build a fresh AuthRepository with a new
 * ApiClient over the same TokenStorage from Koin, which acts like a restart that keeps storage.
 * Each test first waits for the anonymous session, and tearDown closes the driver.
 */
package com.melvenor.screens.auth

import com.melvenor.AppDriver
import com.melvenor.core.data.local.TokenStorage
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.stub.GameServerStub
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver and its
     * own repository from that driver's Koin.
     */
    private val app = AppDriver()
    private val auth = app.koin<AuthRepository>()
    /**
     * Set only by the onAuthSuccess callback, so it stays false unless a submit reaches success.
     */
    private var succeeded = false

    @After
    fun tearDown() = app.close()

    private fun viewModel() = AuthViewModel(auth, onAuthSuccess = { succeeded = true })

    private fun AuthViewModel.fill(email: String, password: String) {
        onEmailChanged(email)
        onPasswordChanged(password)
    }

    /**
     * Returns the state seen once isLoading is false, so callers read the outcome of this submit
     * rather than a loading state.
     */
    private fun AuthViewModel.submitAndWait(): AuthViewModel.AuthState {
        submit()
        app.waitUntil("the answer") { !state.value.isLoading }
        return state.value
    }

    @Test
    fun linksAnAccountAndKeepsItAfterTheActivityRestarts() {
        app.waitForSession()
        app.click("Войти / Зарегистрироваться")
        app.type("Email", "ann@example.com")
        app.type("Пароль", "password1")
        app.type("Имя", "Ann")
        app.click("Зарегистрироваться")
        app.waitFor("Ann")
        app.waitFor("Выйти")

        // After the restart the same name and logout button must appear again, so the linked
        // account has to come back from stored tokens.
        app.restartActivity()
        app.waitFor("Ann")
        app.waitFor("Выйти")
    }

    @Test
    fun invalidFieldsShowTheirErrorsAndNothingIsSent() {
        app.waitForSession()
        val vm = viewModel()
        // "ann@" fails the email check and "short" has 5 characters, under the 8 required, so both
        // errors appear at once.
        vm.fill("ann@", "short")
        val state = vm.submitAndWait()
        assertEquals("Некорректный email", state.emailError)
        assertEquals("Минимум 8 символов", state.passwordError)

        // "12345678" meets the length rule but has no letter, so only the password error is
        // expected.
        vm.fill("ann@example.com", "12345678")
        assertEquals("Должен содержать хотя бы одну букву", vm.submitAndWait().passwordError)
        // Both checks show nothing reached the server: the callback never fired and the session is
        // still anonymous.
        assertFalse(succeeded)
        assertTrue(auth.isAnonymous)
    }

    @Test
    fun serverRefusalsAreWordedForThePlayer() {
        app.waitForSession()
        // This leaves an account that owns the email, then returns to a new anonymous session, so
        // signing up with the same email is refused as taken.
        runBlocking {
            auth.linkAccount("ann@example.com", "password1", "Ann")
            auth.logout()
            auth.anonymousLogin()
        }
        val vm = viewModel()
        vm.fill("ann@example.com", "password2")
        assertEquals("Email уже занят", vm.submitAndWait().error)

        // Switches to login while keeping the fields, so the wrong "password2" gets the login
        // refusal.
        vm.toggleMode()
        assertEquals("Неверный email или пароль", vm.submitAndWait().error)
        assertFalse(succeeded)

        // With the right password the login succeeds and the name comes from the account linked
        // earlier.
        vm.onPasswordChanged("password1")
        vm.submitAndWait()
        assertTrue(succeeded)
        assertEquals("Ann", auth.displayName)
    }

    @Test
    fun aRefusedAccessTokenIsRenewedWithTheRefreshToken() {
        app.waitForSession()
        val userId = auth.userId
        // The stub forgets access tokens but keeps refresh tokens, so the restored session can
        // only come from a refresh.
        app.server.expireAccessTokens()

        val client = ApiClient()
        val restarted = AuthRepository(client, app.koin())
        assertTrue(runBlocking { restarted.tryRestoreSession() })
        assertEquals(userId, restarted.userId)
        // getMe on the same client succeeding shows that the client now holds the renewed access
        // token.
        assertEquals(userId, runBlocking { client.getMe() }.id)
    }

    @Test
    fun aFailedRefreshClearsTheStoredSession() {
        app.waitForSession()
        val otherServer = GameServerStub.start()
        try {
            // The next ApiClient talks to a second server that never issued the stored tokens, so
            // the refresh is refused and the stored session must be wiped.
            System.setProperty("melvenor.api.url", otherServer.url)
            assertFalse(runBlocking { AuthRepository(ApiClient(), app.koin()).tryRestoreSession() })
            assertFalse(app.koin<TokenStorage>().hasTokens())
            assertNull(app.koin<TokenStorage>().refreshToken)
        } finally {
            otherServer.stop()
        }
    }

    @Test
    fun aRestoreCutShortOrOfflineKeepsTheStoredSession() {
        app.waitForSession()
        val storage = app.koin<TokenStorage>()
        val userId = storage.userId
        val restarted = AuthRepository(ApiClient(), storage)
        // A loopback socket that accepts but never answers, with a backlog of 1, so the restore
        // hangs mid-request.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("melvenor.api.url", "http://${silent.inetAddress.hostAddress}:${silent.localPort}")
            val restore = CoroutineScope(Dispatchers.IO).launch { restarted.tryRestoreSession() }
            // accept returns once the client has connected, and the restore is then cancelled
            // while waiting for a reply, which must leave storage untouched.
            silent.accept().use { runBlocking { restore.cancelAndJoin() } }
            assertEquals(userId, storage.userId)
        }
        // Nothing listens there now: getMe and the refresh both fail before reaching a server.
        assertFalse(runBlocking { restarted.tryRestoreSession() })
        // Unlike the refused refresh in the previous test, a failure to connect keeps both the
        // user id and the tokens.
        assertEquals(userId, storage.userId)
        assertTrue(storage.hasTokens())
    }
}
