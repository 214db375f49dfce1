// Stand-in for the UI engine's platform-channel handler type, which no registry serves: it gets
// each call that the Dart side makes on one channel.
package channel

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
