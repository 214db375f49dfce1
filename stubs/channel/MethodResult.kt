// Stand-in for the UI engine's platform-channel reply, which no registry serves: a handler answers
// each call with one of these.
package channel

interface MethodResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
