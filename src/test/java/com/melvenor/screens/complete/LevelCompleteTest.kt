/*
 * Tests the level-complete flow through the screens and through LevelCompleteViewModel against the
 * stub server. The submit helper sends a run on level_1_1 and returns the first state after
 * Submitting, which the record and failure tests check.
 */
package com.melvenor.screens.complete

import com.melvenor.AppDriver
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.screens.complete.LevelCompleteViewModel.CompleteState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelCompleteTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.close()

    /**
     * Building the view model is enough to send the result, since nothing else is called before
     * the helper waits for it to leave Submitting.
     */
    private fun submit(clicks: Int, timeMs: Long): CompleteState {
        val vm = LevelCompleteViewModel(app.koin(), LevelResult("level_1_1", clicks, timeMs, 1f, emptyList(), 0))
        app.waitUntil("the answer") { vm.state.value !is CompleteState.Submitting }
        return vm.state.value
    }

    @Test
    fun aFinishedLevelLeadsToItsLeaderboardWithThePlayersResult() {
        app.click("Жми!")
        app.click("СТАРТ")
        repeat(5) { app.click("Жми!") }
        app.waitFor("#1 в рейтинге")
        // A first run earns 10 XP for completion plus 20 XP for the first medal, which adds up to
        // 30; there is no record bonus because there was no earlier best.
        app.waitFor("Итого: +30 XP")
        app.click("Таблица лидеров")
        app.waitFor("Рейтинг · Глава 1-1")
        app.waitFor("Игрок 1")
        app.click("← Назад")
        app.click("Играть снова")
        app.waitFor("Готов?")
    }

    @Test
    fun theResultScreenComesBackWhenTheAppIsRestored() {
        app.click("Жми!")
        app.click("СТАРТ")
        repeat(5) { app.click("Жми!") }
        app.waitFor("#1 в рейтинге")
        app.restoreActivity()
        app.waitFor("Кликов: 5")
        app.click("Играть снова")
        app.waitFor("Готов?")
    }

    @Test
    fun aBetterSecondRunIsANewRecordWithThePreviousBest() {
        app.waitForSession()
        submit(5, 3000)
        // level_1_1 is ranked by time, so 2000 ms beating 3000 ms is a new record, and clickBased
        // is false.
        val second = submit(5, 2000) as CompleteState.Success
        assertTrue(second.isNewBest)
        assertEquals(3000L, second.previousBestTimeMs)
        assertFalse(second.clickBased)
        assertEquals(1, second.position)

        // 4000 ms is slower than the new best, so this is no record, and the previous best is now
        // the 2000 ms run.
        val slower = submit(5, 4000) as CompleteState.Success
        assertFalse(slower.isNewBest)
        assertEquals(2000L, slower.previousBestTimeMs)
    }

    @Test
    fun aFailedSubmitKeepsTheRunForTheScreen() {
        app.waitForSession()
        // Every call is refused with 500, yet the error state still carries the run's clicks and
        // time so the screen can show them.
        app.server.failWith = 500
        val error = submit(5, 2500) as CompleteState.Error
        assertEquals("Сервер недоступен", error.message)
        assertEquals(5, error.clicks)
        assertEquals(2500L, error.timeMs)
    }
}
