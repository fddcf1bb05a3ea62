package com.melvenor

import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: MelveNorApp and MainActivity against the stand-in server. It prints what the
 * first screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var app: AppDriver

    @After
    fun tearDown() = app.close()

    @Test
    fun levelsScreenListsTheServersLevelsAfterAnonymousLogin() {
        // Created in the test, so a failing start is reported by this test.
        app = AppDriver()
        app.waitForSession()
        // The session comes first, since the levels are loaded only once it exists.
        app.waitUntil("the six levels") { app.texts().count { it.startsWith("Глава 1 · Уровень") } == 6 }
        val texts = app.texts()
        println("The first screen shows:\n" + texts.joinToString("\n") { "  $it" })
        app.screenshot(File("target/start.png"))
        // One entry per level kind.
        assertTrue(texts.containsAll(listOf("Жми!", "По порядку", "Скорость", "На время", "Реакция", "Лови!")))
        // The login/link entry shows because the session is anonymous.
        assertTrue("Войти / Зарегистрироваться" in texts)
    }
}
