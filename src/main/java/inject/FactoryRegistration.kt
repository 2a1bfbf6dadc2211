package inject

/**
 * The factory runs once, with the provider from that first resolve call.
 */
class FactoryRegistration(
        private val create: (ServiceProvider) -> Any
) : Registration() {
    private var obj: Any? = null

    // Created on first resolve, then the same instance is returned.
    override fun resolve(provider: ServiceProvider): Any? {
        // create never returns null, so obj is null only before the first resolve.
        return obj ?: run {
            create(provider).also { obj = it }
        }
    }
}
