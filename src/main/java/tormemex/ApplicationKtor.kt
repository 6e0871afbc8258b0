/*
 * Starts an embedded Ktor CIO web server for the application's modules. It first runs the onStart
 * hook to completion, then installs CORS and serves static files from the working directory. Each
 * module action gets its own route, which reads the call into an HttpRequest, runs the route's
 * handler and answers with the handler's status and body as JSON. A separate /api/info endpoint
 * lists every module's info.
 */
package tormemex

import tormemex.http.HttpRequest
import tormemex.http.HttpRoute

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.default
import io.ktor.server.http.content.file
import io.ktor.server.http.content.files
import io.ktor.server.http.content.static
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.mapper.Mapper

/**
 * The config is cast from ApplicationConfig<out S> to ApplicationConfig<S> so that it can be
 * passed to the base class and exposed as the overriding config property.
 */
open class ApplicationKtor<S>(config: ApplicationConfig<out S>) : Application<S>(config as ApplicationConfig<S>) {

    override val config: ApplicationConfig<S> = config as ApplicationConfig<S>

    suspend fun mapToHttpRequest(httpRoute: HttpRoute, call: ApplicationCall): HttpRequest {
        // A header sent more than once is joined into one value, so Accept values "a" and "b"
        // become "a,b".
        val headers = call.request.headers.entries().associate { it.key to it.value.joinToString(",") }

        // Only the first value of each parameter is kept, and a parameter with no values maps to
        // "".
        val query = call.parameters.entries().associate { it.key to (it.value.firstOrNull() ?: "") }

        // A request without a charset is decoded as UTF-8, while a malformed Content-Type makes
        // the call fail as a bad request.
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (ex: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
                ex
            )
        }

        // The whole body is read into memory as one string, and an empty body gives "".
        val channel = call.receive<ByteReadChannel>()
        val body = channel.readRemaining().readText(charset)


        return HttpRequest(
            method = httpRoute.method,
            path = httpRoute.path,
            headers = headers,
            params = query,

            bodyText = body
        )
    }

    @JvmOverloads
    fun start(port: Int = 8080) {

        // The server is only built after onStart returns, so no route is served before the start
        // hook finishes.
        runBlocking {
            onStart(config.service)
        }
        // With wait = true, start blocks the calling thread until the server stops.
        embeddedServer(CIO, port = port) {

            install(CORS) {
                allowMethod(HttpMethod.Options)
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Put)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Patch)
                allowHeader(HttpHeaders.AccessControlAllowHeaders)
                allowHeader(HttpHeaders.ContentType)
                allowHeader(HttpHeaders.AccessControlAllowOrigin)
                anyHost()
            }

            routing {


                // Files in the process's working directory are served under "/", and a request for
                // "/" itself gets index.html.
                static("/") {
                    files(".")
                    file("main.bundle.js")
                    default("index.html")
                }


                modules.flatMap { module -> module.actions.map { action -> action.route } }
                    .forEach { httpRoute ->

                        route(httpRoute.path, httpRoute.method) {

                            handle {

                                val request = mapToHttpRequest(httpRoute, call)

                                val response = httpRoute.runHandlerCatching(request)

                                // Every action reply is labelled JSON, whatever the handler put in
                                // the body.
                                call.respondText(
                                    response.body,
                                    ContentType.Application.Json, response.status
                                )
                            }
                        }
                    }

                get("/api/info") {

                    val all =
                        modules.map { module ->
                            module.info()
                        }

                    // Produces a pretty-printed JSON list with one entry per module, in module
                    // order.
                    val text =
                        Mapper { prettyPrint = true }.encodeToString(all)
                    call.respondText(text)
                }
            }
        }.start(wait = true)
    }
}
