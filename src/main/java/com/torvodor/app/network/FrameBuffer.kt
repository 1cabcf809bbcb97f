/*
 * Collects one frame's chunks keyed by chunk index, reports completion when indices 0 to
 * totalChunks-1 are present, joins them in index order, and times out by wall-clock age since
 * construction.
 */
package com.torvodor.app.network

/**
 * 帧重组缓冲区
 * 用于缓存同一帧的所有分片
 */
data class FrameBuffer(
    val frameId: Int,
    val totalChunks: Short,
    val chunks: MutableMap<Int, ByteArray> = mutableMapOf(),
    val timestamp: Double = 0.0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val alt: Double = 0.0,
    val receiveTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * 检查缓冲区是否已完整（所有分片都已收到）
     */
    fun isComplete(): Boolean {
        if (totalChunks <= 0) return false
        for (i in 0 until totalChunks.toInt()) {
            if (chunks[i] == null) return false
        }
        return true
    }

    /**
     * 重组完整的图像数据
     */
    fun merge(): ByteArray {
        val result = mutableListOf<Byte>()
        for (i in 0 until totalChunks.toInt()) {
            // Missing indices are skipped, so merging before isComplete is true yields shorter
            // data.
            chunks[i]?.let { for (b in it) result.add(b) }
        }
        return result.toByteArray()
    }

    /**
     * 检查是否超时
     */
    fun isTimeout(): Boolean {
        return System.currentTimeMillis() - receiveTimestamp > FRAME_TIMEOUT_MS
    }
}
