/*
 * Binds a method and path to a suspending handler; runHandlerCatching turns any exception from it
 * into a 500 response whose JSON body carries the message under "error".
 */
package tormemex.http

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HttpRoute(val method: HttpMethod, val path: String, val handler: suspend (HttpRequest) -> HttpResponse) {

    suspend fun runHandlerCatching(request: HttpRequest): HttpResponse = runCatching { handler(request) }.getOrElse {
        HttpResponse(HttpStatusCode.InternalServerError, buildJsonObject { put("error", it.message) }.toString())
    }
}
