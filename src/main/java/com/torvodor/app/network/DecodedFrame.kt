/*
 * Holds one reassembled image with its capture timestamp, position and local build time, and
 * compares frames by image bytes instead of by array reference.
 */
package com.torvodor.app.network

/**
 * 解码后的图像帧
 */
data class DecodedFrame(
    val frameId: Int,           // 帧 ID
    val imageData: ByteArray,   // 图像数据
    val timestamp: Double,      // 采集时间戳
    val lat: Double,            // 纬度
    val lon: Double,            // 经度
    val alt: Double,            // 海拔
    val receivedTime: Long = System.currentTimeMillis()  // 接收时间
) {
    // 图像数据按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DecodedFrame

        if (frameId != other.frameId) return false
        // contentEquals compares byte by byte, so two separately allocated but identical images
        // count as equal.
        if (!imageData.contentEquals(other.imageData)) return false
        if (timestamp != other.timestamp) return false
        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (alt != other.alt) return false
        // receivedTime is part of equality, so otherwise identical frames built in different
        // milliseconds are unequal.
        return receivedTime == other.receivedTime
    }

    override fun hashCode(): Int {
        var result = frameId
        // contentHashCode keeps the hash consistent with the byte-wise equals.
        result = result * 31 + imageData.contentHashCode()
        result = result * 31 + timestamp.hashCode()
        result = result * 31 + lat.hashCode()
        result = result * 31 + lon.hashCode()
        result = result * 31 + alt.hashCode()
        result = result * 31 + receivedTime.hashCode()
        return result
    }
}
