/*
 * Links an account through the repository, then clicks the player's name to open the profile,
 * which shows it as an email account. Pressing back returns to the level list, where the logout
 * button still shows.
 */
package com.melvenor.screens.profile

import com.melvenor.AppDriver
import com.melvenor.core.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.close()

    @Test
    fun aLinkedPlayerOpensTheProfileAndGoesBack() {
        app.waitForSession()
        runBlocking { app.koin<AuthRepository>().linkAccount("ann@example.com", "password1", "Ann") }
        app.click("Ann")
        app.waitFor("Профиль")
        app.waitFor("Аккаунт с email")
        app.waitFor("Ann")
        app.pressBack()
        app.waitFor("Уровни")
        app.waitFor("Выйти")
    }
}
