/*
 * Pairs a parsed header with its payload bytes, comparing payloads by content.
 */
package com.torvodor.app.network

/**
 * TorvoDor 完整数据包
 */
data class TorvoDorPacket(
    val header: TorvoDorPacketHeader,
    val payload: ByteArray
) {
    /**
     * Uses the actual payload length, not header.dataLen, so a 1000-byte payload gives 1050.
     */
    val totalSize: Int get() = PACKET_HEADER_SIZE + payload.size

    // 载荷按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TorvoDorPacket

        if (header != other.header) return false
        return payload.contentEquals(other.payload)
    }

    override fun hashCode(): Int {
        var result = header.hashCode()
        result = result * 31 + payload.contentHashCode()
        return result
    }
}
