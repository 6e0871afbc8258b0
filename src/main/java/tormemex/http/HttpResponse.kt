/*
 * Pairs a status code with the body text a route handler returns.
 */
package tormemex.http

import io.ktor.http.HttpStatusCode

data class HttpResponse(val status: HttpStatusCode, val body: String)
