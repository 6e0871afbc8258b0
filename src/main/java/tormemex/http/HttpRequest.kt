/*
 * Holds one request as plain values: method, path, header and parameter maps, and body text.
 */
package tormemex.http

import io.ktor.http.HttpMethod

data class HttpRequest(
    val method: HttpMethod,
    val path: String,
    val headers: Map<String, String>,
    val params: Map<String, String>,
    val bodyText: String
)
