/*
 * Callbacks that UdpReceiver posts on the main thread for frames, stats and startup errors.
 */
package com.torvodor.app.network

interface UdpReceiverListener {
    fun onFrameDecoded(frame: DecodedFrame)
    fun onStatsUpdated(fps: Int, kbps: Int, packetLoss: Double)
    fun onError(message: String, exception: Exception? = null)
}
