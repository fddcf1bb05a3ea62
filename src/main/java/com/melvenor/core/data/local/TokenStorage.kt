/*
 * Keeps the session in a Settings store: each property is delegated to its own key, so an
 * assignment writes through at once and a read always goes back to the store, with no copy held in
 * this class.
 */
package com.melvenor.core.data.local

import com.russhwolf.settings.Settings
import com.russhwolf.settings.boolean
import com.russhwolf.settings.nullableLong
import com.russhwolf.settings.nullableString

/**
 * The session kept across app starts; a null value removes its key.
 */
class TokenStorage(private val settings: Settings) {
    var accessToken: String? by settings.nullableString(KEY_ACCESS_TOKEN)
    var refreshToken: String? by settings.nullableString(KEY_REFRESH_TOKEN)
    var userId: Long? by settings.nullableLong(KEY_USER_ID)
    var displayName: String? by settings.nullableString(KEY_DISPLAY_NAME)
    /**
     * With no stored value this reads true, so both a fresh install and a store emptied by clear
     * count as anonymous.
     */
    var isAnonymous: Boolean by settings.boolean(KEY_IS_ANONYMOUS, defaultValue = true)

    fun hasTokens(): Boolean = accessToken != null

    fun clear() {
        listOf(KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN, KEY_USER_ID, KEY_DISPLAY_NAME, KEY_IS_ANONYMOUS)
            .forEach(settings::remove)
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_IS_ANONYMOUS = "is_anonymous"
    }
}
