// Stand-in for the UI engine's platform-channel call, which no registry serves: the method name
// and the arguments that the Dart side sent.
package channel

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under key when arguments is a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
