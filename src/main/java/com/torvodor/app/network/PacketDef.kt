package com.torvodor.app.network

/**
 * TorvoDor 数据包定义
 * 
 * 数据包格式（小端序+字节对齐）:
 *   offset 0  : magic           uint16_t   2B
 *   offset 2  : frameId         uint32_t   4B
 *   offset 6  : totalChunks     uint16_t   2B
 *   offset 8  : chunkIndex      uint16_t   2B
 *   offset 10 : dataLen         uint16_t   2B
 *   offset 12 : timestamp       float64    8B
 *   offset 20 : lat             float64    8B
 *   offset 28 : lon             float64    8B
 *   offset 36 : alt             float64    8B
 *   offset 44 : crc16           uint16_t   2B
 *   offset 46 : reserve         uint32_t   4B  (保留位)
 *   offset 50 : payload         uint8_t[]  (可变长度 ≤ 1422B)
 * 
 * 总包头长度: 50 字节
 * 最大 UDP 包长度: 1472 字节
 */

// 魔数，用于识别 TorvoDor 数据包: 0xAA55
const val TORVODOR_MAGIC: Short = 0xAA55.toShort()

// 包头固定长度 (50字节)
const val PACKET_HEADER_SIZE = 50

// 最大 UDP 包长度
const val MAX_UDP_PACKET_SIZE = 1472

// 最大载荷长度 (1472 - 50 = 1422)
const val MAX_PAYLOAD_SIZE = 1422

// 最大分片数
const val MAX_CHUNKS = 1000

// 帧超时时间（毫秒）
const val FRAME_TIMEOUT_MS = 5000L

// 接收缓冲区大小
const val RX_BUFFER_SIZE = 65536

/**
 * CRC16-CCITT 计算
 */
fun calculateCrc16(data: ByteArray): Short {
    var crc = 0xFFFF
    for (byte in data) {
        // Each byte enters the high 8 bits and is shifted out MSB-first with polynomial 0x1021,
        // starting from 0xFFFF.
        crc = crc xor ((byte.toInt() and 0xFF) shl 8)
        repeat(8) {
            crc = if (crc and 0x8000 != 0) {
                (crc shl 1) xor 0x1021
            } else {
                crc shl 1
            }
            // Int shifts would grow past 16 bits, so the value is masked back every round.
            crc = crc and 0xFFFF
        }
    }
    // Results of 0x8000 or more become negative Shorts, so compare them as Short.
    return crc.toShort()
}

/**
 * 验证数据包是否有效
 */
fun isValidTorvoDorPacket(header: TorvoDorPacketHeader): Boolean {
    return header.isValid()
}
