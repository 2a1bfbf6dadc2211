/*
 * Base for registrations: it records which service types a registration claims to satisfy and
 * leaves producing the object to resolve.
 */
package inject

abstract class Registration {
    private val mutableServices = mutableSetOf<Class<*>>()

    /**
     * A read-only view of the same set, so later provides calls show through it.
     */
    val services: Set<Class<*>>
        get() = mutableServices

    inline fun <reified TService> provides(): Registration = provides(TService::class.java)

    fun <TService> provides(type: Class<TService>): Registration = apply {
        mutableServices += type
    }

    abstract fun resolve(provider: ServiceProvider): Any?
}
