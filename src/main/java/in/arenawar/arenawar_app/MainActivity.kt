package `in`.arenawar.arenawar_app

import android.app.Activity
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import app.platform.PlatformCallHandler
import channel.MethodCallHandler

class MainActivity : Activity() {
    var ringtonePlayer: MediaPlayer? = null
    var audioFocusRequest: AudioFocusRequest? = null
    var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /** The handlers that the Dart side's calls reach, by channel key; the index is each one's type. */
    val channels: Map<String, MethodCallHandler> = listOf("version", "ringtone", "audio", "image")
        .withIndex().associate { (type, key) -> key to PlatformCallHandler(this, type) }

    fun stopRingtone() {
        ringtonePlayer?.let {
            it.stop()
            it.release()
        }
        ringtonePlayer = null
    }
}
