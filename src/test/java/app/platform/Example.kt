/*
 * Runs a walk-through rather than a check: one activity takes seven calls across all four channels
 * in turn, and each reply is printed with nothing asserted.
 */
package app.platform

import android.media.RingtoneManager
import `in`.arenawar.arenawar_app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The README's example: starts MainActivity, plays the Dart side through its channels and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The device's part: media that the default ringtone's URI plays.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Registering media for the default ringtone's data source lets the shadow player prepare;
        // without it playDefaultRingtone replies error PLAY_FAILED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo())
        // The calls share one activity, so their order matters: stop follows play, and setVoipMode
        // false gives back the focus that true took.
        listOf(
            Triple("version", "getVersionCode", null),
            Triple("ringtone", "playDefaultRingtone", null),
            Triple("ringtone", "stopDefaultRingtone", null),
            Triple("audio", "setVoipMode", true),
            Triple("audio", "setVoipMode", false),
            Triple("image", "savePngToGallery", mapOf("bytes" to listOf(137, 80, 78, 71), "name" to "qr")),
            Triple("image", "shareImage", null),
        ).forEach { (channel, method, arguments) ->
            println("$channel $method($arguments) -> ${activity.send(channel, method, arguments)}")
        }
    }
}
