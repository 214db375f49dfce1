package app.platform

import `in`.arenawar.arenawar_app.MainActivity
import channel.MethodCall
import channel.MethodResult

/** Sends one call on a channel as the Dart side does; the reply is the value, "error CODE" or "notImplemented". */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    channels.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodResult {
        override fun success(value: Any?) { reply = value }
        override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}
