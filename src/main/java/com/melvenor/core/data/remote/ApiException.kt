package com.melvenor.core.data.remote

/**
 * A refused request, by the status the server answered with; the message is the server's detail.
 */
sealed class ApiException(message: String) : Exception(message) {
    /**
     * Callers tell the refusals apart with a when over the sealed type; each carries only a
     * message.
     */
    class Unauthorized(message: String) : ApiException(message)
    class Conflict(message: String) : ApiException(message)
    class UnprocessableEntity(message: String) : ApiException(message)
    class ValidationError(message: String) : ApiException(message)
    class ServerError(message: String) : ApiException(message)
}
