/*
 * Plays the sequential level on screen: a wrong first press of "2" leaves the counter at 0 / 6,
 * then presses of 1, 2, 3, 1, 2 each move it up by one, and a final 3 completes the level on its
 * first clear.
 */
package com.melvenor.screens.game

import com.melvenor.AppDriver
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.close()

    @Test
    fun playsTheSequentialLevelToTheCompleteScreen() {
        app.click("По порядку")
        app.waitFor("Готов?")
        app.click("СТАРТ")
        app.waitFor("0 / 6")

        app.click("2")
        app.waitFor("0 / 6")
        listOf("1", "2", "3", "1", "2").forEachIndexed { i, button ->
            app.click(button)
            app.waitFor("${i + 1} / 6")
        }
        app.click("3")
        app.waitFor("Уровень пройден!")
        app.waitFor("Первое прохождение!")
    }
}
