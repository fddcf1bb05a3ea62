/*
 * Wraps a Ktor HttpClient that talks JSON to the game backend for authentication, profile,
 * leaderboard, level and result endpoints. Each public suspend method builds one GET or POST and
 * adds the bearer header where needed. It then passes the response to handleResponse, which either
 * decodes the body into the caller's DTO type or throws an ApiException picked by status code. The
 * mutable accessToken is shared by all authenticated calls, so it must be set before they are
 * made.
 */
package com.melvenor.core.data.remote

import co.touchlab.kermit.Logger
import com.melvenor.core.data.remote.dto.AuthResponseDto
import com.melvenor.core.data.remote.dto.LeaderboardResponseDto
import com.melvenor.core.data.remote.dto.LevelDefinitionDto
import com.melvenor.core.data.remote.dto.LinkRequestDto
import com.melvenor.core.data.remote.dto.LoginRequestDto
import com.melvenor.core.data.remote.dto.ProblemDetailDto
import com.melvenor.core.data.remote.dto.ProfileResponseDto
import com.melvenor.core.data.remote.dto.SubmitResultRequestDto
import com.melvenor.core.data.remote.dto.SubmitResultResponseDto
import com.melvenor.core.data.remote.dto.UserInfoDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class ApiClient {
    /**
     * Read by bearerAuth on every authenticated request; while null, those requests go out with no
     * Authorization header at all.
     */
    var accessToken: String? = null

    private val log = Logger.withTag("ApiClient")
    private val json = Json {
        // The same Json instance serves content negotiation and error parsing, so unknown server
        // fields never break decoding in either path.
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val client = HttpClient {
        // Turns off Ktor's own exception on non-2xx responses so handleResponse can map every
        // status itself.
        expectSuccess = false

        install(ContentNegotiation) {
            json(json)
        }

        install(Logging) {
            level = LogLevel.NONE
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 15000
            connectTimeoutMillis = 10000
        }

        defaultRequest {
            // A JVM system property overrides the fallback base URL, and each relative path below
            // resolves against it; the JSON content type is set even on bodiless POSTs.
            url(System.getProperty("melvenor.api.url") ?: "https://game-api.example")
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * Reified T lets body() decode to the caller's return type, for example
     * List<LevelDefinitionDto> in getLevels.
     */
    private suspend inline fun <reified T> handleResponse(response: HttpResponse): T {
        if (response.status.isSuccess()) {
            log.d { "${response.call.request.method.value} ${response.call.request.url} → ${response.status}" }
            return response.body()
        }

        // Prefer the problem detail, fall back to the raw body text
        val errorMessage = try {
            // The body is read once as text; if it is not a valid ProblemDetailDto the catch
            // builds a status-based message, and a null detail falls back to the raw text.
            val bodyText = response.bodyAsText()
            val problem = json.decodeFromString<ProblemDetailDto>(bodyText)
            problem.detail ?: bodyText
        } catch (e: Exception) {
            "Ошибка сервера: ${response.status}"
        }

        log.w { "${response.call.request.method.value} ${response.call.request.url} → ${response.status}: $errorMessage" }

        // Exact codes are checked before the 4xx range, so 404 becomes ValidationError, while 500
        // and any 3xx (not counted as success) become ServerError.
        throw when (response.status.value) {
            401 -> ApiException.Unauthorized(errorMessage)
            409 -> ApiException.Conflict(errorMessage)
            422 -> ApiException.UnprocessableEntity(errorMessage)
            in 400..499 -> ApiException.ValidationError(errorMessage)
            else -> ApiException.ServerError(errorMessage)
        }
    }

    suspend fun anonymousLogin(): AuthResponseDto {
        // Sends no credentials or bearer header.
        val response = client.post("/api/v1/auth/anonymous")
        return handleResponse(response)
    }

    suspend fun login(email: String, password: String): AuthResponseDto {
        val response = client.post("/api/v1/auth/login") {
            setBody(LoginRequestDto(email, password))
        }
        return handleResponse(response)
    }

    suspend fun linkAccount(email: String, password: String, displayName: String? = null): AuthResponseDto {
        val response = client.post("/api/v1/auth/link") {
            bearerAuth()
            setBody(LinkRequestDto(email, password, displayName))
        }
        return handleResponse(response)
    }

    suspend fun refreshToken(refreshToken: String): AuthResponseDto {
        val response = client.post("/api/v1/auth/refresh") {
            // Serialized as the JSON object {"refreshToken": ...}. It sends no bearer header, so
            // it does not depend on the current access token.
            setBody(mapOf("refreshToken" to refreshToken))
        }
        return handleResponse(response)
    }

    suspend fun getMe(): UserInfoDto {
        val response = client.get("/api/v1/auth/me") {
            bearerAuth()
        }
        return handleResponse(response)
    }

    suspend fun getProfile(): ProfileResponseDto {
        val response = client.get("/api/v1/profile/me") {
            bearerAuth()
        }
        return handleResponse(response)
    }

    suspend fun getLeaderboard(levelId: String, limit: Int = 50): LeaderboardResponseDto {
        val response = client.get("/api/v1/leaderboard/$levelId") {
            bearerAuth()
            // The limit goes out as a query parameter (default 50), while levelId is interpolated
            // into the path.
            parameter("limit", limit)
        }
        return handleResponse(response)
    }

    suspend fun getLevels(): List<LevelDefinitionDto> {
        val response = client.get("/api/v1/game/levels") {
            bearerAuth()
        }
        return handleResponse(response)
    }

    suspend fun submitResult(request: SubmitResultRequestDto): SubmitResultResponseDto {
        val response = client.post("/api/v1/game/results") {
            bearerAuth()
            setBody(request)
        }
        return handleResponse(response)
    }

    /**
     * An extension on the request builder so request blocks can read this client's accessToken.
     */
    private fun io.ktor.client.request.HttpRequestBuilder.bearerAuth() {
        accessToken?.let {
            header("Authorization", "Bearer $it")
        }
    }
}
