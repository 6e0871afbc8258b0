/*
 * Runs a small item server around one shared list: onStart seeds it, GET /items returns it as a
 * JSON array of strings, and POST /items appends the raw body and echoes it back as a JSON string
 * with status 201.
 */
package tormemex

import tormemex.http.HttpResponse
import tormemex.http.HttpRoute

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

fun main(args: Array<String>) {
    val items = mutableListOf<String>()

    val application = applicationKtor {
        service(items)
        onStart { service -> service += "first item" }
        module(
            "items",
            HttpRoute(HttpMethod.Get, "/items") {
                HttpResponse(HttpStatusCode.OK, JsonArray(items.map { JsonPrimitive(it) }).toString())
            },
            HttpRoute(HttpMethod.Post, "/items") { request ->
                items += request.bodyText
                HttpResponse(HttpStatusCode.Created, JsonPrimitive(request.bodyText).toString())
            }
        )
    }

    // Without arguments start uses its own default port; otherwise the first argument must parse
    // as an integer.
    if (args.isEmpty()) application.start() else application.start(args[0].toInt())
}
