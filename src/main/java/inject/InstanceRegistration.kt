/*
 * Returns the object it was given on every resolve and ignores the provider.
 */
package inject

class InstanceRegistration(
        private var obj: Any?
) : Registration() {

    override fun resolve(provider: ServiceProvider): Any? = obj
}
