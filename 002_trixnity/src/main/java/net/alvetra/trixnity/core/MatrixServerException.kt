package net.alvetra.trixnity.core

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The standard error body of the Matrix APIs. */
@Serializable
data class ErrorResponse(
    @SerialName("errcode") val errcode: String,
    @SerialName("error") val error: String? = null,
) {
    companion object {
        const val UNKNOWN_TOKEN = "M_UNKNOWN_TOKEN"
        const val FORBIDDEN = "M_FORBIDDEN"
        const val NOT_FOUND = "M_NOT_FOUND"
    }
}

/** A request that the server answered with an error. */
class MatrixServerException(
    val statusCode: HttpStatusCode,
    val errorResponse: ErrorResponse,
) : Exception("${statusCode.value} ${errorResponse.errcode}: ${errorResponse.error}")
