/*
 * Drives each channel's handler through send and checks the outcome on Robolectric shadows:
 * version code, the player held in ringtonePlayer, audio focus and mode, MediaStore rows for saved
 * images, and unknown methods. JUnit makes a new instance for each test, so the field below gives
 * each test its own activity and no player or focus request carries over.
 */
package app.platform

import android.content.ContentUris
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.provider.BaseColumns
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns.DISPLAY_NAME
import android.provider.MediaStore.MediaColumns.MIME_TYPE
import android.provider.MediaStore.MediaColumns.RELATIVE_PATH
import `in`.arenawar.arenawar_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlatformChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun versionCodeIsTheManifestsAndClampedAboveInt() {
        assertEquals(7, activity.send("version", "getVersionCode"))
        // (1L shl 32) + 1 is 4294967297, past Int's range; the reply is clamped to Int.MAX_VALUE,
        // where a plain toInt() would wrap to 1.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = (1L shl 32) + 1
        assertEquals(Int.MAX_VALUE, activity.send("version", "getVersionCode"))
    }

    @Test
    fun ringtonePlaysLoopingThenStops() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo())
        assertEquals(true, activity.send("ringtone", "playDefaultRingtone"))
        // The handler keeps its player on the activity, so the test reads it from there.
        val player = activity.ringtonePlayer!!
        assertTrue(player.isLooping && player.isPlaying)
        assertEquals(true, activity.send("ringtone", "stopDefaultRingtone"))
        assertNull(activity.ringtonePlayer)
        // Stopping releases the player, which the shadow records as END, and clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun ringtoneWithoutMediaFailsAndStoresNoPlayer() {
        // No media is registered in this test, so playback fails with PLAY_FAILED and no player is
        // kept.
        assertEquals("error PLAY_FAILED", activity.send("ringtone", "playDefaultRingtone"))
        assertNull(activity.ringtonePlayer)
    }

    @Test
    fun voipModeTakesFocusOnceAndGivesItBack() {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val am = shadowOf(audio)
        assertEquals(true, activity.send("audio", "setVoipMode", true))
        val first = activity.audioFocusRequest!!
        assertSame(first, am.lastAudioFocusRequest.audioFocusRequest)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // A second true hands the first request back before taking a new one, so the earlier
        // request isn't left held.
        activity.send("audio", "setVoipMode", true)
        assertSame(first, am.lastAbandonedAudioFocusRequest)
        val second = activity.audioFocusRequest!!
        assertNotSame(first, second)
        // false abandons the current request, clears the field and puts the mode back to normal.
        assertEquals(true, activity.send("audio", "setVoipMode", false))
        assertSame(second, am.lastAbandonedAudioFocusRequest)
        assertNull(activity.audioFocusRequest)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun pngIsSavedToMediaStoreUnderAPngName() {
        // Each int keeps only its low eight bits as a signed byte: 137 becomes -119, 255 and -1
        // become -1, 256 becomes 0, giving lowBytes below.
        val bytes = listOf(137, 255, 256, -1)
        assertEquals(true, activity.send("image", "savePngToGallery", mapOf("bytes" to bytes, "name" to "qr")))
        // The upper-case name keeps its own extension, while "qr" gets ".png" added.
        assertEquals(true, activity.send("image", "savePngToGallery", mapOf("bytes" to bytes, "name" to "QR.PNG")))
        // MediaStore itself adds a missing extension, so the names are read from what the handler inserted.
        @Suppress("DEPRECATION")
        val inserted = shadowOf(activity.contentResolver).insertStatements.map { insert ->
            listOf(DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH).map { insert.contentValues.getAsString(it) }
        }
        assertEquals(listOf(
            listOf("qr.png", "image/png", "Pictures/ArenaWar"),
            listOf("QR.PNG", "image/png", "Pictures/ArenaWar"),
        ), inserted)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Reads every image row back by id and collects its stored bytes, so both saves are
        // checked.
        val saved = activity.contentResolver.query(images, arrayOf(BaseColumns._ID), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) else null }.map { id ->
                activity.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes().toList() }
            }.toList()
        }
        val lowBytes = listOf<Byte>(-119, -1, 0, -1)
        assertEquals(listOf(lowBytes, lowBytes), saved)
        // Arguments with no bytes key reply BAD_BYTES.
        assertEquals("error BAD_BYTES", activity.send("image", "savePngToGallery", mapOf("name" to "qr")))
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // Every channel key is tried, so each handler's fallback is covered.
        for (channel in activity.channels.keys) assertEquals("notImplemented", activity.send(channel, "unknown"))
    }
}
