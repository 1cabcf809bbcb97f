/*
 * Maps the fixed 50-byte little-endian header to a value type: fromByteArray reads the fields in
 * wire order, toByteArray writes them back in the same order, and isValid checks the magic, chunk
 * index and payload length bounds.
 */
package com.torvodor.app.network

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * TorvoDor 数据包包头定义
 */
data class TorvoDorPacketHeader(
    val magic: Short,           // 魔数 0xAA55
    val frameId: Int,           // 全局帧 ID
    val totalChunks: Short,     // 单帧总分片数
    val chunkIndex: Short,      // 当前分片序号 (0 ~ totalChunks-1)
    val dataLen: Short,         // payload 字节长度 (≤ 1422)
    val timestamp: Double,      // 采集时间戳
    val lat: Double,            // 纬度
    val lon: Double,            // 经度
    val alt: Double,            // 海拔
    val crc16: Short,           // 分片校验值
    val reserve: Int            // 保留位
) {
    /**
     * 检查数据包是否有效
     */
    fun isValid(): Boolean {
        // The fields are signed Shorts, so a raw dataLen of 0x8000 or more reads as negative and
        // fails dataLen > 0; with totalChunks 3, chunkIndex 2 passes and 3 fails.
        return magic == TORVODOR_MAGIC && 
               chunkIndex < totalChunks && 
               dataLen > 0 && 
               dataLen <= MAX_PAYLOAD_SIZE
    }

    /**
     * 获取载荷大小
     */
    fun getPayloadSize(): Int = dataLen.toInt()

    companion object {
        /**
         * 从字节数组解析包头
         * 使用小端序解析
         */
        fun fromByteArray(data: ByteArray): TorvoDorPacketHeader? {
            // Shorter input cannot hold every field, so null is returned before any read can
            // underflow.
            if (data.size < PACKET_HEADER_SIZE) return null

            // The buffer's limit is set to 50, so payload bytes after the header are never read.
            val buffer = ByteBuffer.wrap(data, 0, PACKET_HEADER_SIZE)
            buffer.order(ByteOrder.LITTLE_ENDIAN)

            return try {
                // The reads consume 2+4+2+2+2+8·4+2+4 = 50 bytes, exactly the limit.
                TorvoDorPacketHeader(
                    magic = buffer.short,
                    frameId = buffer.int,
                    totalChunks = buffer.short,
                    chunkIndex = buffer.short,
                    dataLen = buffer.short,
                    timestamp = buffer.double,
                    lat = buffer.double,
                    lon = buffer.double,
                    alt = buffer.double,
                    crc16 = buffer.short,
                    reserve = buffer.int
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * 将包头序列化为字节数组
         */
        fun toByteArray(header: TorvoDorPacketHeader): ByteArray {
            // crc16 is written as it is stored in the header, not recomputed from any data.
            val buffer = ByteBuffer.allocate(PACKET_HEADER_SIZE)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            
            buffer.putShort(header.magic)
            buffer.putInt(header.frameId)
            buffer.putShort(header.totalChunks)
            buffer.putShort(header.chunkIndex)
            buffer.putShort(header.dataLen)
            buffer.putDouble(header.timestamp)
            buffer.putDouble(header.lat)
            buffer.putDouble(header.lon)
            buffer.putDouble(header.alt)
            buffer.putShort(header.crc16)
            buffer.putInt(header.reserve)
            
            // Returns the buffer's 50-byte backing array.
            return buffer.array()
        }
    }
}
