/*
 * Wraps the remote API calls for levels, result submission and leaderboards, turning each into a
 * Result so that an exception is logged and returned as a failure instead of being thrown. Loaded
 * levels go through a private mapper that turns the DTO's type string and loose config map into a
 * typed domain config, filling in defaults. A submission copies a domain LevelResult, including
 * its click log, into request DTOs. The only state is the client and a tagged logger.
 */
package com.melvenor.core.data.repository

import co.touchlab.kermit.Logger
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.remote.dto.ClickEventDto
import com.melvenor.core.data.remote.dto.LeaderboardResponseDto
import com.melvenor.core.data.remote.dto.LevelDefinitionDto
import com.melvenor.core.data.remote.dto.SubmitResultRequestDto
import com.melvenor.core.data.remote.dto.SubmitResultResponseDto
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.core.domain.model.LevelType

class GameRepository(
    private val apiClient: ApiClient,
) {
    private val log = Logger.withTag("Game")

    /**
     * Mapping runs inside the try, so one malformed level fails the whole list rather than being
     * dropped.
     */
    suspend fun getLevels(): Result<List<LevelDefinition>> = try {
        val levels = apiClient.getLevels().map { it.toLevelDefinition() }
        log.d { "Уровни загружены: ${levels.size}" }
        Result.success(levels)
    } catch (e: Exception) {
        log.e(e) { "Загрузка уровней failed" }
        Result.failure(e)
    }

    /**
     * The click log is mapped in its existing order, one ClickEventDto per event.
     */
    suspend fun submitResult(result: LevelResult): Result<SubmitResultResponseDto> = try {
        val response = apiClient.submitResult(
            SubmitResultRequestDto(
                levelId = result.levelId,
                clicks = result.clicks,
                timeMs = result.timeMs,
                accuracy = result.accuracy,
                clickLog = result.clickLog.map {
                    ClickEventDto(
                        buttonIndex = it.buttonIndex,
                        timestampMs = it.timestampMs,
                        positionX = it.positionX,
                        positionY = it.positionY,
                    )
                },
            )
        )
        // Position and isNewBest come from the server's response, not from the local result.
        log.i { "Результат: levelId=${result.levelId}, pos=${response.position}, best=${response.isNewBest}" }
        Result.success(response)
    } catch (e: Exception) {
        log.e(e) { "Submit failed: levelId=${result.levelId}" }
        Result.failure(e)
    }

    suspend fun getLeaderboard(levelId: String): Result<LeaderboardResponseDto> = try {
        val response = apiClient.getLeaderboard(levelId)
        log.d { "Лидерборд $levelId: ${response.entries.size} записей, позиция=${response.userPosition}" }
        Result.success(response)
    } catch (e: Exception) {
        log.e(e) { "Лидерборд failed: $levelId" }
        Result.failure(e)
    }

    /**
     * A key that is missing or null falls back to the default. A present value that is not an Int
     * makes the `as Int?` cast throw ClassCastException, which getLevels turns into a failure.
     */
    private fun LevelDefinitionDto.toLevelDefinition(): LevelDefinition {
        // valueOf needs an exact, case-sensitive enum name. The early return in the catch skips
        // all config parsing, so any config sent with an unknown type is ignored.
        val levelType = try {
            LevelType.valueOf(type)
        } catch (e: IllegalArgumentException) {
            // Unknown level type falls back to a default single-button level
            return LevelDefinition(
                id = id,
                type = LevelType.SINGLE_BUTTON,
                chapter = chapter,
                orderInChapter = orderInChapter,
                config = LevelConfig.SingleButton(requiredClicks = 10),
                themeId = themeId,
            )
        }

        // Each branch has its own defaults. For example, SEQUENTIAL_BUTTONS with config
        // {"buttonCount": 5} gives buttonCount 5 and sequenceLength 10.
        val levelConfig = when (levelType) {
            LevelType.SINGLE_BUTTON -> LevelConfig.SingleButton(
                requiredClicks = (config["requiredClicks"] as Int?) ?: 10,
            )
            LevelType.SEQUENTIAL_BUTTONS -> LevelConfig.SequentialButtons(
                buttonCount = (config["buttonCount"] as Int?) ?: 4,
                sequenceLength = (config["sequenceLength"] as Int?) ?: 10,
            )
            LevelType.SPEED_CHALLENGE -> LevelConfig.SpeedChallenge(
                requiredClicks = (config["requiredClicks"] as Int?) ?: 50,
            )
            // The value is read as an Int and then widened. A missing key gives 10000L, while a
            // Long stored in the map fails the cast.
            LevelType.TIME_CHALLENGE -> LevelConfig.TimeChallenge(
                timeLimitMs = ((config["timeLimitMs"] as Int?) ?: 10000).toLong(),
            )
            LevelType.RANDOM_POSITION -> LevelConfig.RandomPosition(
                buttonCount = (config["buttonCount"] as Int?) ?: 6,
                totalTargets = (config["totalTargets"] as Int?) ?: 20,
            )
            LevelType.CATCH_BUTTON -> LevelConfig.CatchButton(
                buttonCount = (config["buttonCount"] as Int?) ?: 3,
                totalTargets = (config["totalTargets"] as Int?) ?: 10,
            )
        }

        // These arguments are positional, so they depend on LevelDefinition's parameter order.
        return LevelDefinition(id, levelType, chapter, orderInChapter, levelConfig, themeId)
    }
}
