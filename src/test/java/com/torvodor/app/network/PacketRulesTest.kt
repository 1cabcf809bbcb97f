/*
 * Pins the network layer's packet rules: header serialization and parsing, header validity, the
 * CRC, frame reassembly and timeout, and content equality of the classes carrying bytes.
 */
package com.torvodor.app.network

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketRulesTest {

    /**
     * frameId 70000 does not fit in 16 bits, so the round trip shows it is kept whole; index 2 is
     * the last of 3 chunks, and 1422 the largest payload.
     */
    private val header = TorvoDorPacketHeader(TORVODOR_MAGIC, 70000, 3, 2, 1422, 1.5, 31.2, 121.4, 12.5, 0x1234, 0)

    @Test
    fun headerRoundTripsLittleEndianAndRejectsBadPackets() {
        val bytes = TorvoDorPacketHeader.toByteArray(header)
        assertEquals(PACKET_HEADER_SIZE, bytes.size)
        // The magic arrives as 0x55 then 0xAA, written low byte first.
        assertEquals(0x55.toByte() to 0xAA.toByte(), bytes[0] to bytes[1])
        // Bytes after the header are ignored, while one byte short yields null.
        assertEquals(header, TorvoDorPacketHeader.fromByteArray(bytes + ByteArray(10)))
        assertTrue(isValidTorvoDorPacket(header))
        assertEquals(1422, header.getPayloadSize())

        assertNull(TorvoDorPacketHeader.fromByteArray(bytes.copyOf(PACKET_HEADER_SIZE - 1)))
        assertFalse(header.copy(magic = 0x55AA).isValid())
        // An index equal to totalChunks is out of range, and dataLen must lie between 1 and 1422.
        assertFalse(header.copy(chunkIndex = 3).isValid())
        assertFalse(header.copy(dataLen = 0).isValid())
        assertFalse(header.copy(dataLen = 1423).isValid())
    }

    @Test
    fun crc16IsCcittFromFfff() {
        assertEquals(0x29B1.toShort(), calculateCrc16("123456789".toByteArray()))
    }

    @Test
    fun framesCompleteOnlyWithEveryChunkAndMergeInOrder() {
        val frame = FrameBuffer(frameId = 1, totalChunks = 3)
        frame.chunks[2] = byteArrayOf(5)
        frame.chunks[0] = byteArrayOf(1, 2)
        assertFalse(frame.isComplete())
        frame.chunks[1] = byteArrayOf(3, 4)
        assertTrue(frame.isComplete())
        // Chunks are kept by index, so merge joins 0, 1, 2 whatever order they arrived in.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), frame.merge())
        assertFalse(frame.isTimeout())
        assertTrue(frame.copy(receiveTimestamp = System.currentTimeMillis() - FRAME_TIMEOUT_MS - 1).isTimeout())
    }

    @Test
    fun framesAndPacketsCompareTheirBytesByContent() {
        val frame = DecodedFrame(1, byteArrayOf(1, 2), 0.0, 1.0, 2.0, 3.0, receivedTime = 5)
        // Data classes compare arrays by reference by default, so these checks pin equality and
        // hashCode on the bytes' content.
        assertEquals(frame, frame.copy(imageData = byteArrayOf(1, 2)))
        assertEquals(frame.hashCode(), frame.copy(imageData = byteArrayOf(1, 2)).hashCode())
        assertNotEquals(frame, frame.copy(imageData = byteArrayOf(1, 3)))

        val packet = TorvoDorPacket(header, byteArrayOf(9, 8))
        assertEquals(packet, TorvoDorPacket(header, byteArrayOf(9, 8)))
        assertNotEquals(packet, TorvoDorPacket(header, byteArrayOf(9)))
        assertEquals(PACKET_HEADER_SIZE + 2, packet.totalSize)
    }
}
