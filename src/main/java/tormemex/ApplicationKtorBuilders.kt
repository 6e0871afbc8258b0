/*
 * Runs a configuration lambda on a new builder, then wraps the built config.
 */
package tormemex

inline fun <S> applicationKtor(
    @BuilderInference builder: ApplicationConfigBuilder<S>.() -> Unit
): ApplicationKtor<S> {
    val config = ApplicationConfigBuilder<S>()
    // Runs before buildApplicationConfig so the lambda's settings are included.
    config.builder()
    return ApplicationKtor(config.buildApplicationConfig())
}
