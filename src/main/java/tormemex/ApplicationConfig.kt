/*
 * Collects a service, a start-up step and named route modules through builder calls, then packs
 * them into an ApplicationConfig where each route is wrapped as an Action.
 */
package tormemex

import tormemex.http.HttpRoute

class ApplicationConfig<S>(
    val service: S,
    val modules: List<Module>,
    val onStart: suspend (S) -> Unit
)

class ApplicationConfigBuilder<S> {

    private var service: S? = null
    /**
     * Defaults to a no-op, so a config built without onStart still has a step to run.
     */
    private var onStart: suspend (S) -> Unit = {}
    private val modules = mutableListOf<Module>()

    fun service(service: S) {
        this.service = service
    }

    fun onStart(block: suspend (S) -> Unit) {
        onStart = block
    }

    fun module(name: String, vararg routes: HttpRoute) {
        // Repeated calls keep appending modules in call order.
        modules += Module(name, routes.map { Action(it) })
    }

    fun buildApplicationConfig() = ApplicationConfig(service as S, modules, onStart)
}
