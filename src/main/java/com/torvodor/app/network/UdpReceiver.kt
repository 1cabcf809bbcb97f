/*
 * Listens for UDP datagrams on one port, reassembles chunked frames keyed by frame id, and hands
 * finished frames and per-second statistics to a listener on the main thread. start opens the
 * socket on an IO coroutine whose loop passes each datagram to processPacket. processPacket files
 * the payload into a FrameBuffer, dispatches the frame once complete, and evicts timed-out buffers
 * as dropped. frameBuffers is guarded by synchronized, while the counters are touched only from
 * the receive coroutine.
 */
package com.torvodor.app.network

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket

class UdpReceiver(
    private val listenPort: Int = 9999,
    private val listener: UdpReceiverListener
) {
    companion object {
        private const val TAG = "UdpReceiver"
    }

    private var socket: DatagramSocket? = null
    private var receiverScope: CoroutineScope? = null
    var isRunning = false
        private set
    private val frameBuffers = mutableMapOf<Int, FrameBuffer>()
    private var lastCompleteFrameId = 0

    // FPS 统计
    private var totalPackets = 0
    private var totalFrames = 0
    private var droppedFrames = 0
    private var lastStatsTime = System.currentTimeMillis()
    private var packetsThisSecond = 0
    private var framesThisSecond = 0
    private var bytesThisSecond = 0
    private var totalBytes = 0

    fun start() {
        if (isRunning) return
        isRunning = true
        receiverScope = CoroutineScope(Dispatchers.IO + Job())

        receiverScope!!.launch {
            try {
                socket = DatagramSocket(listenPort)
                // A receive with no traffic throws after 5 s, so the loop rechecks isRunning
                // instead of blocking forever.
                socket!!.soTimeout = 5000
                Log.i(TAG, "✓ UDP 接收器启动，监听端口 $listenPort")
                startReceiving()
            } catch (e: Exception) {
                Log.e(TAG, "UDP 套接字创建失败", e)
                // Listener callbacks always run on the main thread through MainScope, never on the
                // IO thread.
                MainScope().launch { listener.onError("UDP 套接字创建失败: ${e.message}", e) }
                isRunning = false
            }
        }
    }

    /**
     * Closing the socket makes a blocked receive throw; with isRunning already false the loop
     * exits without logging a warning.
     */
    fun stop() {
        isRunning = false
        socket?.close()
        receiverScope?.cancel()
        Log.i(TAG, "UDP 接收器已停止")
    }

    private suspend fun startReceiving() {
        // This buffer is reused for every datagram.
        val buffer = ByteArray(MAX_UDP_PACKET_SIZE)

        while (isRunning) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                socket?.receive(packet)

                // sliceArray copies the bytes, so stored chunks are not overwritten by the next
                // receive into the shared buffer.
                val packetData = packet.data.sliceArray(0 until packet.length)
                processPacket(packetData)

                val now = System.currentTimeMillis()
                // Stats are checked only after a packet is processed; a receive timeout jumps to
                // the catch block and skips this check.
                if (now - lastStatsTime >= 1000) {
                    reportStats()
                    lastStatsTime = now
                }
            } catch (e: Exception) {
                if (isRunning) {
                    Log.w(TAG, "接收数据异常: ${e.message}")
                }
            }
        }
        // stop() may have run before the socket was made; closing it here frees the port.
        socket?.close()
    }

    private fun processPacket(data: ByteArray) {
        if (data.size < PACKET_HEADER_SIZE) return

        val header = TorvoDorPacketHeader.fromByteArray(data) ?: return

        if (!header.isValid()) {
            return
        }

        // A header-only packet stores an empty chunk.
        val payloadData = if (data.size > PACKET_HEADER_SIZE) {
            data.sliceArray(PACKET_HEADER_SIZE until data.size)
        } else {
            byteArrayOf()
        }

        totalPackets++
        totalBytes += data.size
        bytesThisSecond += data.size
        packetsThisSecond++

        synchronized(frameBuffers) {
            // The first chunk seen for a frame id supplies the frame's metadata, and headers of
            // later chunks are not used for it.
            val frameBuffer = frameBuffers.getOrPut(header.frameId) {
                FrameBuffer(
                    frameId = header.frameId,
                    totalChunks = header.totalChunks,
                    timestamp = header.timestamp,
                    lat = header.lat,
                    lon = header.lon,
                    alt = header.alt
                )
            }

            // A repeated chunk index overwrites the earlier payload.
            frameBuffer.chunks[header.chunkIndex.toInt()] = payloadData

            if (frameBuffer.isComplete()) {
                handleCompleteFrame(frameBuffer)
                // After removal, a late chunk with the same id starts a new buffer.
                frameBuffers.remove(header.frameId)
            }

            // Every valid packet sweeps all pending buffers, and each timed-out buffer counts as
            // one dropped frame.
            val iterator = frameBuffers.iterator()
            while (iterator.hasNext()) {
                val (_, buffer) = iterator.next()
                if (buffer.isTimeout()) {
                    iterator.remove()
                    droppedFrames++
                }
            }
        }
    }

    private fun handleCompleteFrame(frame: FrameBuffer) {
        // If merge throws, the frame is logged and not counted as complete.
        try {
            val jpegData = frame.merge()

            val decodedFrame = DecodedFrame(
                frameId = frame.frameId,
                imageData = jpegData,
                timestamp = frame.timestamp,
                lat = frame.lat,
                lon = frame.lon,
                alt = frame.alt
            )

            totalFrames++
            framesThisSecond++
            lastCompleteFrameId = frame.frameId

            MainScope().launch {
                listener.onFrameDecoded(decodedFrame)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理完整帧失败", e)
        }
    }

    private fun reportStats() {
        val fps = framesThisSecond
        // Integer division: 2047 bytes in the window give 1.
        val kbps = bytesThisSecond / 1024
        // Loss is cumulative since start, e.g. 90 complete and 10 dropped frames give 10.0
        // percent.
        val lossRate = if (totalPackets > 0) {
            (droppedFrames.toDouble() / (totalFrames + droppedFrames).coerceAtLeast(1)) * 100
        } else {
            0.0
        }

        Log.d(TAG, "📊 FPS: $fps, KB/s: $kbps, 总帧: $totalFrames, 丢弃: $droppedFrames")

        MainScope().launch {
            listener.onStatsUpdated(fps, kbps, lossRate)
        }

        // Only the per-window counters reset, and the totals keep growing.
        packetsThisSecond = 0
        framesThisSecond = 0
        bytesThisSecond = 0
    }
}
