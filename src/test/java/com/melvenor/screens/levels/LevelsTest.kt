/*
 * Tests the level list: its six entries, the player's rank, error and retry, and logout. The view
 * model helper passes a no-op onLevelsLoaded, and the view model tests wait on its state flows
 * instead of the screen.
 */
package com.melvenor.screens.levels

import com.melvenor.AppDriver
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    private val app = AppDriver()
    private val auth = app.koin<AuthRepository>()

    @After
    fun tearDown() = app.close()

    private fun viewModel() = LevelsViewModel(app.koin(), auth, onLevelsLoaded = {})

    @Test
    fun listsTheLevelsAndShowsThePlayersRank() {
        app.waitForSession()
        (1..6).forEach { app.waitFor("Глава 1 · Уровень $it") }
        // Posts a result for the anonymous player on level_1_2, where it is the only run. The trip
        // to the sign-up screen and back then shows rank #1.
        runBlocking { app.koin<GameRepository>().submitResult(LevelResult("level_1_2", 6, 4000, 1f, emptyList(), 0)) }

        app.click("Войти / Зарегистрироваться")
        app.waitFor("Регистрация")
        app.pressBack()
        app.waitFor("#1")
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        app.waitForSession()
        val vm = viewModel()
        app.waitUntil("levels") { vm.state.value is LevelsViewModel.LevelsState.Loaded }

        // Every call now fails with 503, so loading again has to end in Error with the
        // player-facing message.
        app.server.failWith = 503
        vm.loadLevels()
        app.waitUntil("an error") { vm.state.value is LevelsViewModel.LevelsState.Error }
        assertEquals("Сервер недоступен", (vm.state.value as LevelsViewModel.LevelsState.Error).message)

        // Clearing failWith lets the retry load all six levels again.
        app.server.failWith = null
        vm.loadLevels()
        app.waitUntil("levels again") { vm.state.value is LevelsViewModel.LevelsState.Loaded }
        assertEquals(6, (vm.state.value as LevelsViewModel.LevelsState.Loaded).levels.size)
    }

    @Test
    fun logoutGoesOnAsANewAnonymousPlayer() {
        app.waitForSession()
        runBlocking { auth.linkAccount("ann@example.com", "password1", "Ann") }
        val vm = viewModel()
        // Linking runs before the view model exists, so the header is awaited until it shows the
        // linked name.
        app.waitUntil("the linked header") { vm.displayName.value == "Ann" }
        assertFalse(vm.isAnonymous().value)
        val linkedId = auth.userId

        vm.logout()
        // Logout is asynchronous, so this waits until a new user id appears that differs from the
        // linked one.
        app.waitUntil("a new anonymous session") { auth.userId != null && auth.userId != linkedId }
        app.waitUntil("the anonymous header") { vm.displayName.value != "Ann" }
        assertTrue(vm.isAnonymous().value)
        assertNotEquals(linkedId, auth.userId)
    }
}
