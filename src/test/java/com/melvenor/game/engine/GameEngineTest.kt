/*
 * Plays each level kind through a real GameEngine built with a LevelExecutorFactory, feeds it
 * clicks directly and reads its gameState. Robolectric provides the main looper, and the tests
 * advance it by hand with idle. Every level starts under the same id, chapter and theme, and each
 * click is stamped with the wall clock.
 */
package com.melvenor.game.engine

import android.app.Application
import android.os.Looper
import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The engine as the app builds it, and the rules of each level kind played through it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameEngineTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own engine.
     */
    private val engine = GameEngine(LevelExecutorFactory())
    private val state get() = engine.gameState.value
    private val inProgress get() = state as GameState.InProgress
    private val result get() = (state as GameState.Completed).result

    /**
     * With 0, idleFor runs only the tasks already due; a longer span also moves Robolectric's
     * clock, so delayed tasks such as timer ticks fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(type: LevelType, config: LevelConfig) {
        // Chapter 1, order 1 and the default theme every time, so each result carries level_1_1.
        engine.startLevel(LevelDefinition("level_1_1", type, 1, 1, config, "default"))
        idle()
    }

    private fun click(vararg buttons: Int) = buttons.forEach { engine.onClick(ClickEvent(it, System.currentTimeMillis())) }

    // ── Engine ──────────────────────────────────────────────────────────────

    @Test
    fun startRelaysTheExecutorStateAndClicksReachIt() {
        start(LevelType.SINGLE_BUTTON, LevelConfig.SingleButton(requiredClicks = 3))
        assertEquals(0, inProgress.clicks)
        assertEquals(3, inProgress.remainingClicks)

        click(0)
        assertEquals(1, inProgress.clicks)
        assertEquals(2, inProgress.remainingClicks)
        assertEquals(1f / 3, inProgress.progress, 0.001f)
    }

    @Test
    fun aConfigTheExecutorRefusesFailsTheStart() {
        // A SequentialButtons config on a SINGLE_BUTTON level: the executor refuses it, the start
        // ends in Failed with the executor's message, and a later click leaves the state Failed.
        start(LevelType.SINGLE_BUTTON, LevelConfig.SequentialButtons(buttonCount = 2, sequenceLength = 3))
        val reason = (state as GameState.Failed).reason
        assertTrue(reason, reason.contains("SingleButtonExecutor принимает только LevelConfig.SingleButton"))
        click(0)
        assertTrue(state is GameState.Failed)
    }

    @Test
    fun resetStopsTheLevelAndAStartBeginsAfresh() {
        start(LevelType.SPEED_CHALLENGE, LevelConfig.SpeedChallenge(requiredClicks = 3))
        click(0, 0)
        engine.reset()
        click(0)
        assertEquals(GameState.NotStarted, state)

        start(LevelType.SPEED_CHALLENGE, LevelConfig.SpeedChallenge(requiredClicks = 3))
        assertEquals(0, inProgress.clicks)
    }

    @Test
    fun aNewLevelIsNoLongerFedByThePreviousOnesTimer() {
        start(LevelType.TIME_CHALLENGE, LevelConfig.TimeChallenge(timeLimitMs = 10_000))
        // A level started while a 10 s timer runs must drop that timer: 500 ms later it still
        // shows 5 clicks left and no remaining time.
        start(LevelType.SINGLE_BUTTON, LevelConfig.SingleButton(requiredClicks = 5))
        idle(500)
        assertEquals(5, inProgress.remainingClicks)
        assertNull(inProgress.remainingTimeMs)
    }

    // ── Level kinds ─────────────────────────────────────────────────────────

    @Test
    fun singleButtonCountsAnyButtonAndCompletesAtTheRequiredClicks() {
        click(0)
        assertEquals(GameState.NotStarted, state)

        start(LevelType.SINGLE_BUTTON, LevelConfig.SingleButton(requiredClicks = 3))
        // Presses on buttons 0, 2 and 0 all count, so accuracy stays 1 and the log keeps them in
        // order.
        click(0, 2, 0)
        assertEquals("level_1_1", result.levelId)
        assertEquals(3, result.clicks)
        assertEquals(1f, result.accuracy)
        assertEquals(listOf(0, 2, 0), result.clickLog.map { it.buttonIndex })
    }

    @Test
    fun speedChallengeCompletesAndIgnoresLaterClicks() {
        start(LevelType.SPEED_CHALLENGE, LevelConfig.SpeedChallenge(requiredClicks = 2))
        click(0)
        assertEquals(0.5f, inProgress.progress)
        click(0)
        val completed = state
        click(0)
        assertEquals(completed, state)
        assertEquals(2, result.clicks)
    }

    @Test
    fun sequentialButtonsTakeAPointBackOnAWrongButtonAndKeepTheExpectedOne() {
        start(LevelType.SEQUENTIAL_BUTTONS, LevelConfig.SequentialButtons(buttonCount = 2, sequenceLength = 3))
        assertEquals(2, inProgress.buttonCount)
        click(1)
        assertEquals(0, inProgress.clicks)
        assertEquals(0, inProgress.activeButtonIndex)

        click(0)
        assertEquals(1, inProgress.activeButtonIndex)
        // Pressing 0 while 1 is expected takes the point back, from 1 to 0, and button 1 stays
        // expected; a wrong press at 0, as above, leaves the score at 0.
        click(0)
        assertEquals(0, inProgress.clicks)
        assertEquals(1, inProgress.activeButtonIndex)

        click(1, 0, 1)
        // result.clicks counts all 6 presses, not the score. Four of them were right (0, then 1,
        // 0, 1), so accuracy is 4/6.
        assertEquals(6, result.clicks)
        assertEquals(4f / 6, result.accuracy, 0.001f)
    }

    @Test
    fun timeChallengeCountsClicksUntilTheTimerEndsTheLevel() {
        start(LevelType.TIME_CHALLENGE, LevelConfig.TimeChallenge(timeLimitMs = 1000))
        // Both clicks count while the 1000 ms timer runs, and afterwards the remaining time is
        // above 0 and at most the limit.
        click(0, 0)
        assertEquals(2, inProgress.clicks)
        assertTrue(inProgress.remainingTimeMs!! in 1..1000)

        // Each pass sleeps in real time and idles the looper by 100 ms, for up to 5 s of wall
        // time, until the timer ends the level.
        val end = System.currentTimeMillis() + 5_000
        while (state !is GameState.Completed && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(100)
        }
        assertEquals(2, result.clicks)
        // The recorded time is exactly the 1000 ms limit, and a click after the end changes
        // nothing.
        assertEquals(1000L, result.timeMs)
        click(0)
        assertEquals(2, result.clicks)
    }

    @Test
    fun randomPositionMovesTheTargetOnAHitAndTakesAPointBackOnAMiss() {
        start(LevelType.RANDOM_POSITION, LevelConfig.RandomPosition(buttonCount = 3, totalTargets = 2))
        val first = inProgress.activeButtonIndex
        click(first)
        val second = inProgress.activeButtonIndex
        assertNotEquals(first, second)
        assertEquals(1, inProgress.clicks)

        // (second + 1) % 3 never equals the target; a target of 2, for example, gives button 0.
        // The miss drops the score from 1 to 0 and leaves the target where it is.
        click((second + 1) % 3)
        assertEquals(0, inProgress.clicks)
        assertEquals(second, inProgress.activeButtonIndex)

        click(second)
        val next = inProgress.activeButtonIndex
        click(next)
        // The presses go hit, miss, hit, hit: the score runs 1, 0, 1, 2, and reaching totalTargets
        // 2 ends the level. That is 4 presses with 3 right, for 3/4.
        assertEquals(4, result.clicks)
        assertEquals(3f / 4, result.accuracy)
    }

    @Test
    fun catchButtonHidesCaughtButtonsAndLaysOutANewRoundWhenAllAreGone() {
        start(LevelType.CATCH_BUTTON, LevelConfig.CatchButton(buttonCount = 3, totalTargets = 4))
        assertEquals(3, inProgress.buttonPositions!!.distinct().size)
        assertTrue(inProgress.buttonPositions!!.all { (x, y) -> x in 0f..2f && y in 0f..2f })
        assertEquals(setOf(0, 1, 2), inProgress.visibleButtons)

        // Button 0 is caught first. Pressing 1 scores nothing, pressing 0 hides it and makes 1
        // active, and pressing the hidden 0 again is a miss that takes the point back.
        click(1)
        assertEquals(0, inProgress.clicks)
        click(0)
        assertEquals(setOf(1, 2), inProgress.visibleButtons)
        assertEquals(1, inProgress.activeButtonIndex)
        click(0)
        assertEquals(0, inProgress.clicks)

        click(1, 2)
        // Catching 1 and 2 empties the round, so all three buttons return. Then 0 and 1 bring the
        // score to 4, the target count, and 7 presses with 5 catches give 5/7.
        assertEquals(setOf(0, 1, 2), inProgress.visibleButtons)
        assertEquals(2, inProgress.clicks)
        click(0, 1)
        assertEquals(7, result.clicks)
        assertEquals(5f / 7, result.accuracy, 0.001f)
    }
}
