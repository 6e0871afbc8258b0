/*
 * Starts one server for the whole class on a free port and checks it with real HTTP/1.1 requests.
 * Its routes echo request details or fail on purpose, and its service list records the start-up
 * step. Each test sends requests through send and checks status, body or headers.
 */
package tormemex

import tormemex.http.HttpResponse
import tormemex.http.HttpRoute

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.BeforeClass

class ApplicationKtorTest {

    companion object {
        /**
         * Opens and closes a socket on port 0 only to learn a free port number.
         */
        val port = ServerSocket(0).use { it.localPort }
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        val service = mutableListOf<String>()

        @BeforeClass
        @JvmStatic
        fun start() {
            val application = applicationKtor {
                service(service)
                onStart { it += "started" }
                module(
                    "test",
                    HttpRoute(HttpMethod.Post, "/echo") { request ->
                        HttpResponse(HttpStatusCode.Created, with(request) { "${method.value} $path ${params["q"]} ${headers["X-Test"]} $bodyText" })
                    },
                    HttpRoute(HttpMethod.Get, "/fail") { error("bad \"input\"") }
                )
            }
            // Daemon thread, so the server does not keep the JVM running after the tests.
            thread(isDaemon = true) { application.start(port) }
            // Polls up to 100 times, 100 ms apart (about 10 s); any response to "/", even an error
            // status, means the server is listening.
            for (attempt in 1..100) if (runCatching { send("/") }.isFailure) Thread.sleep(100) else break
        }

        fun send(path: String, build: HttpRequest.Builder.() -> Unit = {}) =
            client.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).apply(build).build(), BodyHandlers.ofString())
    }

    @Test
    fun startUpStepRanWithService() = assertEquals(listOf("started"), service)

    @Test
    fun routeGetsRequestAndAnswersJson() {
        val response = send("/echo?q=1") {
            // The body is sent as ISO-8859-1 bytes, so "café" comes back intact only if bodyText
            // is decoded with the declared charset.
            headers("X-Test", "yes", "Content-Type", "text/plain; charset=ISO-8859-1")
            POST(BodyPublishers.ofByteArray("caf\u00e9".toByteArray(Charsets.ISO_8859_1)))
        }
        assertEquals("application/json", response.headers().firstValue("Content-Type").get())
        assertEquals(201 to "POST /echo 1 yes caf\u00e9", response.statusCode() to response.body())
    }

    @Test
    fun errorsAnswer500And400() {
        val failed = send("/fail")
        // The quotes inside the error message must come back escaped as JSON.
        assertEquals(500 to """{"error":"bad \"input\""}""", failed.statusCode() to failed.body())
        // An unparsable Content-Type must give 400 instead of the echo route's 201.
        assertEquals(400, send("/echo") { header("Content-Type", "foo"); POST(BodyPublishers.ofString("x")) }.statusCode())
    }

    @Test
    fun infoListsModulesPretty() = assertTrue("\"name\": \"test\",\n        \"actions\": [\n            \"POST /echo\"" in send("/api/info").body())

    @Test
    fun servesWorkingDirectory() = assertTrue("<project" in send("/pom.xml").body())

    @Test
    fun corsAllowsAnyOrigin() {
        val response = send("/echo") {
            // A CORS preflight asking for a method the route lacks must still allow any origin.
            headers("Origin", "http://example.org", "Access-Control-Request-Method", "PATCH")
            method("OPTIONS", BodyPublishers.noBody())
        }
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").get())
    }
}
