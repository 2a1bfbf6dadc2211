/*
 * Collects registrations in the order they are made and hands that list to a ServiceContainer when
 * build is called. Each register call returns the new Registration, so the caller can chain
 * provides onto it.
 */
package inject

class DefaultContainerBuilder : ContainerBuilder {
    private val registrations = mutableListOf<Registration>()

    /**
     * Reified shortcut, so register<Foo>() is the same as register(Foo::class.java).
     */
    inline fun <reified T> register(): Registration = register(T::class.java)

    override fun <T> register(type: Class<T>): Registration =
            ClassRegistration(type).also { registrations += it }

    override fun <T> register(create: (ServiceProvider) -> Any): Registration =
            FactoryRegistration(create).also { registrations += it }

    override fun <T> register(instance: T): Registration =
            InstanceRegistration(instance).also { registrations += it }


    override fun build(): ServiceContainer {
        return ServiceContainer(registrations)
    }

}
