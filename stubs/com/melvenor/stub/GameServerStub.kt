// Stand-in for the game's server, which is not part of this project: a small in-memory HTTP server
// on loopback that answers the API ApiClient calls, for the start command and the tests.
package com.melvenor.stub

import com.melvenor.core.data.remote.dto.AuthResponseDto
import com.melvenor.core.data.remote.dto.LeaderboardEntryDto
import com.melvenor.core.data.remote.dto.LeaderboardResponseDto
import com.melvenor.core.data.remote.dto.LevelDefinitionDto
import com.melvenor.core.data.remote.dto.LinkRequestDto
import com.melvenor.core.data.remote.dto.LoginRequestDto
import com.melvenor.core.data.remote.dto.MedalUnlockedDto
import com.melvenor.core.data.remote.dto.ProblemDetailDto
import com.melvenor.core.data.remote.dto.ProfileResponseDto
import com.melvenor.core.data.remote.dto.SubmitResultRequestDto
import com.melvenor.core.data.remote.dto.SubmitResultResponseDto
import com.melvenor.core.data.remote.dto.UserInfoDto
import com.melvenor.core.data.remote.dto.XpGainDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GameServerStub private constructor(private val server: HttpServer) {

    class Refusal(val status: Int, message: String) : Exception(message)

    private class User(val id: Long, var displayName: String) {
        var email: String? = null
        var password: String? = null
        var xp = 0
        val medals = mutableSetOf<String>()
        val isAnonymous get() = email == null
        val level get() = 1 + xp / LEVEL_XP
    }

    /** One player's best run on a level. */
    private class Best(val userId: Long, var clicks: Int, var timeMs: Long)

    private val json = Json { ignoreUnknownKeys = true }
    private val users = mutableMapOf<Long, User>()
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private val bests = mutableMapOf<String, MutableList<Best>>()

    /** When set, every call is answered with this status, as a server that is down would. */
    @Volatile
    var failWith: Int? = null

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    private val levels = listOf(
        level(1, "SINGLE_BUTTON", "requiredClicks" to 5),
        level(2, "SEQUENTIAL_BUTTONS", "buttonCount" to 3, "sequenceLength" to 6),
        level(3, "SPEED_CHALLENGE", "requiredClicks" to 10),
        level(4, "TIME_CHALLENGE", "timeLimitMs" to 5000),
        level(5, "RANDOM_POSITION", "buttonCount" to 4, "totalTargets" to 5),
        level(6, "CATCH_BUTTON", "buttonCount" to 3, "totalTargets" to 6),
    )

    private fun level(n: Int, type: String, vararg config: Pair<String, Int>) =
        LevelDefinitionDto("level_1_$n", type, chapter = 1, orderInChapter = n, config = config.toMap())

    private fun handle(ex: HttpExchange): Pair<Int, String> {
        failWith?.let { throw Refusal(it, "Сервер недоступен") }
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().decodeToString()
        return when {
            method == "POST" && path == "/api/v1/auth/anonymous" -> {
                val user = User(users.size + 1L, "Игрок ${users.size + 1}")
                users[user.id] = user
                ok(session(user))
            }
            method == "POST" && path == "/api/v1/auth/login" -> {
                val req = decode<LoginRequestDto>(body)
                val user = users.values.find { it.email == req.email && it.password == req.password }
                    ?: throw Refusal(401, "Неверный email или пароль")
                ok(session(user))
            }
            method == "POST" && path == "/api/v1/auth/link" -> {
                val user = bearer(ex)
                val req = decode<LinkRequestDto>(body)
                if (!req.email.contains('@') || req.password.length < 8) throw Refusal(400, "Некорректные данные")
                if (users.values.any { it.email == req.email && it !== user }) throw Refusal(409, "Email уже занят")
                user.email = req.email
                user.password = req.password
                req.displayName?.let { user.displayName = it }
                ok(session(user))
            }
            method == "POST" && path == "/api/v1/auth/refresh" -> {
                val token = json.parseToJsonElement(body).jsonObject["refreshToken"]?.jsonPrimitive?.content
                val userId = refreshTokens.remove(token) ?: throw Refusal(401, "Недействительный refresh-токен")
                ok(session(users.getValue(userId)))
            }
            method == "GET" && path == "/api/v1/auth/me" -> ok(bearer(ex).info())
            method == "GET" && path == "/api/v1/profile/me" -> bearer(ex).let {
                ok(ProfileResponseDto(it.id, it.displayName, it.isAnonymous, it.level, it.xp))
            }
            method == "GET" && path == "/api/v1/game/levels" -> ok(levels)
            method == "POST" && path == "/api/v1/game/results" -> ok(submit(bearer(ex), decode(body)))
            method == "GET" && path.startsWith("/api/v1/leaderboard/") -> {
                val limit = ex.requestURI.query?.substringAfter("limit=", "")?.toIntOrNull() ?: 50
                ok(leaderboard(findLevel(path.removePrefix("/api/v1/leaderboard/")), optionalBearer(ex), limit))
            }
            else -> throw Refusal(404, "Не найдено: $method $path")
        }
    }

    private fun submit(user: User, req: SubmitResultRequestDto): SubmitResultResponseDto {
        val level = findLevel(req.levelId)
        if (req.clicks < 0 || req.timeMs < 0) throw Refusal(400, "Некорректный результат")
        val clickBased = level.clickBased
        val board = bests.getOrPut(level.id) { mutableListOf() }
        val best = board.find { it.userId == user.id }
        val isNewBest = best == null ||
            if (clickBased) req.clicks > best.clicks else req.timeMs < best.timeMs
        val previousClicks = best?.clicks
        val previousTime = best?.timeMs
        if (best == null) {
            board += Best(user.id, req.clicks, req.timeMs)
        } else if (isNewBest) {
            best.clicks = req.clicks
            best.timeMs = req.timeMs
        }

        val gains = mutableListOf(XpGainDto("LEVEL_COMPLETE", COMPLETE_XP))
        if (isNewBest && best != null) gains += XpGainDto("NEW_BEST", NEW_BEST_XP)
        val medals = mutableListOf<MedalUnlockedDto>()
        if (user.medals.add(FIRST_MEDAL)) medals += MedalUnlockedDto(FIRST_MEDAL, MEDAL_XP)
        medals.forEach { gains += XpGainDto("MEDAL", it.points) }
        val oldLevel = user.level
        user.xp += gains.sumOf { it.amount }

        return SubmitResultResponseDto(
            position = rank(level, board).indexOfFirst { it.userId == user.id } + 1,
            isNewBest = isNewBest,
            previousBestTimeMs = previousTime,
            previousBestClicks = previousClicks,
            clickBased = clickBased,
            totalXpGained = gains.sumOf { it.amount },
            xpGained = gains,
            newMedals = medals,
            newLevel = user.level,
            leveledUp = user.level > oldLevel,
        )
    }

    private fun leaderboard(level: LevelDefinitionDto, user: User?, limit: Int): LeaderboardResponseDto {
        val ranked = rank(level, bests[level.id].orEmpty())
        val entries = ranked.take(limit).mapIndexed { i, best ->
            LeaderboardEntryDto(
                rank = i + 1,
                userId = best.userId,
                displayName = users.getValue(best.userId).displayName,
                metric = if (level.clickBased) "${best.clicks} кл." else "",
                timeMs = best.timeMs,
            )
        }
        val position = ranked.indexOfFirst { it.userId == user?.id }.takeIf { it >= 0 }?.plus(1)
        return LeaderboardResponseDto(entries, position, ranked.size)
    }

    /** The time challenge is ranked by clicks, more being better; the other kinds by time. */
    private val LevelDefinitionDto.clickBased get() = type == "TIME_CHALLENGE"

    /** More clicks first on the time challenge, the shorter time first elsewhere. */
    private fun rank(level: LevelDefinitionDto, board: List<Best>): List<Best> =
        if (level.clickBased) board.sortedByDescending { it.clicks } else board.sortedBy { it.timeMs }

    private fun findLevel(id: String) = levels.find { it.id == id } ?: throw Refusal(404, "Уровень $id не найден")

    private fun session(user: User): AuthResponseDto {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return AuthResponseDto(access, refresh, user.info())
    }

    private fun User.info() = UserInfoDto(id, displayName, isAnonymous)

    private fun optionalBearer(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        return accessTokens[header.removePrefix("Bearer ")]?.let(users::get)
            ?: throw Refusal(401, "Недействительный токен")
    }

    private fun bearer(ex: HttpExchange): User = optionalBearer(ex) ?: throw Refusal(401, "Требуется авторизация")

    private inline fun <reified T> decode(body: String): T = try {
        json.decodeFromString<T>(body)
    } catch (e: Exception) {
        throw Refusal(400, "Некорректный запрос")
    }

    private inline fun <reified T> ok(value: T) = 200 to json.encodeToString(value)

    /** Forgets the access token, as when it expires; the refresh token stays valid. */
    fun expireAccessTokens() = synchronized(this) { accessTokens.clear() }

    fun stop() = server.stop(0)

    companion object {
        private const val LEVEL_XP = 100
        private const val COMPLETE_XP = 10
        private const val NEW_BEST_XP = 15
        private const val MEDAL_XP = 20
        private const val FIRST_MEDAL = "Первый шаг"

        /** Starts on a free loopback port. */
        fun start(): GameServerStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val stub = GameServerStub(server)
            server.createContext("/") { ex ->
                val (status, text) = try {
                    synchronized(stub) { stub.handle(ex) }
                } catch (e: Refusal) {
                    e.status to stub.json.encodeToString(ProblemDetailDto(e.message))
                }
                val bytes = text.encodeToByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            return stub
        }
    }
}
