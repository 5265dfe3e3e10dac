package unnamed

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The bundled libraries' pieces: the AMR format's bitrate and the rotating decoder's fallback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryPiecesTest {
    @Test
    fun amrBitrateIsTheTablesNearestToTheRequestedOne() {
        val amr = AmrTrackFormat("audio/3gpp", 8000, intArrayOf(4750, 5900, 7950, 10200, 12200), 16)
        // A mono recording (mask 16) asking for 12.2 kbit/s.
        val format = amr.createMediaFormat(AudioConfig(8000, 1, 12000, 16))
        assertEquals(12200, format.getInteger("bitrate"))
    }

    @Test
    fun rotatedFallbackOfBytesThatAreNoImageIsNull() {
        val decoder = RotatingBitmapDecoder(ArrayPool(), 0)
        assertNull(decoder.decodeBitmap(ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4)), DecodeOptions(90, null)))
    }
}
