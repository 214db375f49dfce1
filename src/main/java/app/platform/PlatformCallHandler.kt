/*
 * Handles calls from a method channel, choosing one of four groups of calls by the constructor's
 * `type`. Group 0 reports the app's version code. Group 1 plays or stops a looping default
 * ringtone. Group 2 switches audio into or out of voice-communication mode with audio focus, and
 * any other value saves PNG bytes to the shared image collection. The fields `ringtonePlayer`,
 * `audioFocusRequest` and `audioFocusListener` on `MainActivity` carry state between calls, so a
 * later stop or off call can release what an earlier call set up.
 */
package app.platform

import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.MediaStore

import `in`.arenawar.arenawar_app.MainActivity

/**
 * `type` fixes which group an instance serves for its whole life. Only 0, 1 and 2 are matched
 * exactly; every other value, negative ones included, falls into image saving.
 */
class PlatformCallHandler(val activity: MainActivity, val type: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Each branch answers through `result` with success, error or notImplemented, and any
        // method name not known to the chosen group gets notImplemented.
        when (type) {
            0 -> { // version code
                when {
                    call.method == "getVersionCode" -> {
                        try {
                            val pm: PackageManager = activity.packageManager
                            // From Android 13 the `PackageInfoFlags` overload is used, and older
                            // versions use the deprecated int overload. A flag value of 0 asks for
                            // no extra package data.
                            val info: PackageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                pm.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
                            } else {
                                @Suppress("DEPRECATION")
                                pm.getPackageInfo(activity.packageName, 0)
                            }
                            // `longVersionCode` also carries the major version in its upper 32
                            // bits, so it can exceed the Int range. Older versions only have the
                            // int `versionCode`.
                            val longCode: Long = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                info.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                info.versionCode.toLong()
                            }
                            // The code is clamped to fit an Int. For example, 5000000000 becomes
                            // 2147483647, while 42 passes through unchanged.
                            val clamped = when {
                                longCode > Int.MAX_VALUE -> Int.MAX_VALUE
                                longCode < Int.MIN_VALUE -> Int.MIN_VALUE
                                else -> longCode.toInt()
                            }
                            result.success(clamped)
                        } catch (e: Exception) {
                            // Any failure, for example the package lookup throwing, is reported
                            // with the exception's message as the error text.
                            result.error("VERSION_CODE", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> { // ringtone
                when (call.method) {
                    "playDefaultRingtone" -> {
                        var newPlayer: MediaPlayer? = null
                        try {
                            // Any stored player is handed to `stopRingtone` before a new one is
                            // built, so that repeated play calls go through it first.
                            activity.stopRingtone()

                            // `getDefaultUri` can return null when no default ringtone is set. In
                            // that case an error is returned before any player is created.
                            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                            if (uri == null) {
                                result.error("NO_RINGTONE", "Default ringtone URI unavailable", null)
                                return
                            }

                            // The player is stored in `newPlayer` before any setup step runs, so
                            // the catch block can still reach it if setup throws.
                            val player = MediaPlayer().also { newPlayer = it }.apply {
                                setDataSource(activity.applicationContext, uri)
                                setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                )
                                isLooping = true
                                // `prepare` is synchronous and blocks the calling thread until the
                                // source is ready. `start` must follow it, or MediaPlayer throws
                                // an IllegalStateException.
                                prepare()
                                start()
                            }
                            // The player is stored on the activity only after `start` has
                            // succeeded.
                            activity.ringtonePlayer = player
                            result.success(true)
                        } catch (e: Exception) {
                            // A player that failed in setDataSource, prepare or start was never
                            // assigned to ringtonePlayer, so it is released here; stopRingtone only
                            // touches a previously stored one.
                            if (newPlayer !== activity.ringtonePlayer) newPlayer?.release()
                            activity.stopRingtone()
                            result.error("PLAY_FAILED", e.message, null)
                        }
                    }
                    "stopDefaultRingtone" -> {
                        activity.stopRingtone()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> { // audio
                when {
                    call.method == "setVoipMode" -> {
                        try {
                            // A missing or non-Boolean argument is treated as false, so it turns
                            // voice mode off.
                            val on = (call.arguments as? Boolean) ?: false
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            if (on) {
                                // Request audio focus and set MODE_IN_COMMUNICATION
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // A request stored by an earlier on call is abandoned before a
                                    // new request replaces it, so that focus is not left held by a
                                    // request nothing refers to.
                                    val prevFr = activity.audioFocusRequest
                                    if (prevFr != null) am.abandonAudioFocusRequest(prevFr)
                                    val attrs = AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build()
                                    // The focus-change listener is empty, so losing or regaining
                                    // focus later has no effect here.
                                    val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                        .setAudioAttributes(attrs)
                                        .setOnAudioFocusChangeListener { }
                                        .build()
                                    activity.audioFocusRequest = afr
                                    // The grant result of `requestAudioFocus` is not checked, and
                                    // the mode is switched whether or not focus was granted.
                                    am.requestAudioFocus(afr)
                                } else {
                                    @Suppress("DEPRECATION")
                                    run {
                                        // Repeated "on" calls would otherwise replace the stored
                                        // listener without abandoning its focus first.
                                        val prevL = activity.audioFocusListener
                                        if (prevL != null) am.abandonAudioFocus(prevL)
                                        activity.audioFocusListener = AudioManager.OnAudioFocusChangeListener { }
                                        am.requestAudioFocus(activity.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                                    }
                                }
                                // The mode and unmute steps run after the focus request on both
                                // version paths.
                                am.mode = AudioManager.MODE_IN_COMMUNICATION
                                am.isMicrophoneMute = false
                            } else {
                                // The off path abandons only what the matching version path
                                // stored. A null field means nothing was requested, so the abandon
                                // step is skipped.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    val fr = activity.audioFocusRequest
                                    if (fr != null) {
                                        am.abandonAudioFocusRequest(fr)
                                        activity.audioFocusRequest = null
                                    }
                                } else {
                                    @Suppress("DEPRECATION")
                                    run {
                                        val l = activity.audioFocusListener
                                        if (l != null) am.abandonAudioFocus(l)
                                        activity.audioFocusListener = null
                                    }
                                }
                                // The mode is reset to normal even when no focus was held.
                                am.mode = AudioManager.MODE_NORMAL
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("AUDIO", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> { // save image
                when (call.method) {
                    "savePngToGallery" -> {
                        var inserted: android.net.Uri? = null
                        try {
                            // The bytes arrive as numbers and are cut to their low 8 bits by
                            // `toInt().toByte()`. For example, 255 becomes -1 and 300 becomes 44.
                            // A missing list is treated as empty.
                            val bytes = call.argument<List<Number>>("bytes") ?: emptyList()
                            // If no name argument is given, a fixed default file name is used.
                            val name = call.argument<String>("name") ?: "arenawar_qr.png"
                            if (bytes.isEmpty()) {
                                result.error("BAD_BYTES", "Image bytes missing", null)
                                return
                            }
                            val byteArray = bytes.map { it.toInt().toByte() }.toByteArray()
                            // The extension check ignores case. "Shot.PNG" is kept as it is, while
                            // "shot" becomes "shot.png".
                            val safeName = if (name.lowercase().endsWith(".png")) name else "$name.png"

                            val values = ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                // `RELATIVE_PATH` exists only from Android 10. On older versions
                                // the entry goes to the collection's default location.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ArenaWar")
                                }
                            }
                            val resolver = activity.contentResolver
                            // The new URI is also kept in `inserted`, so the catch block can
                            // delete the entry if a later step throws.
                            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).also { inserted = it }
                            if (uri == null) {
                                result.error("INSERT_FAILED", "Failed to create MediaStore entry", null)
                                return
                            }
                            // `use` closes the stream even if the write throws. When the resolver
                            // returns no stream, the empty entry is deleted and an error is
                            // returned.
                            resolver.openOutputStream(uri)?.use { os ->
                                os.write(byteArray)
                                os.flush()
                            } ?: run {
                                resolver.delete(uri, null, null)
                                result.error("WRITE_FAILED", "Output stream is null", null)
                                return
                            }
                            // Success is reported only after the bytes have been written and
                            // flushed.
                            result.success(true)
                        } catch (e: Exception) {
                            // An entry inserted before the write failed is deleted, so no empty
                            // image stays in the gallery.
                            inserted?.let { runCatching { activity.contentResolver.delete(it, null, null) } }
                            // The delete in the catch block is wrapped in `runCatching`, so a
                            // failing cleanup cannot hide the original error sent here.
                            result.error("SAVE_FAILED", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
