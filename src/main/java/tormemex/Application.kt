/*
 * Exposes the config's modules and runs its start-up step on a given service.
 */
package tormemex

open class Application<S>(open val config: ApplicationConfig<S>) {

    val modules: List<Module>
        get() = config.modules

    suspend fun onStart(service: S) = config.onStart(service)
}
