/*
 * Drives Home's receiver with real UDP traffic on loopback. Each test sets a free port in
 * SettingsFragment.currentUdpPort, launches the app and waits until that port is bound. It then
 * sends JPEG frames split into TorvoDor packets. The receiver runs on real time and posts to the
 * paused main looper, so checks go through waitUntil.
 */
package com.torvodor.app.ui

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvodor.app.MainActivity
import com.torvodor.app.R
import com.torvodor.app.click
import com.torvodor.app.idleMain
import com.torvodor.app.launchMain
import com.torvodor.app.network.PACKET_HEADER_SIZE
import com.torvodor.app.network.TORVODOR_MAGIC
import com.torvodor.app.network.TorvoDorPacketHeader
import com.torvodor.app.network.calculateCrc16
import com.torvodor.app.text
import com.torvodor.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Nullable because each test launches the app itself after choosing the port.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    /**
     * Binding port 0 lets the system pick a free port, which is closed again and returned only as
     * a number.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }
    private var port = freePort()

    /**
     * A port counts as bound once this code can no longer bind it itself.
     */
    private fun isBound(port: Int) = runCatching { DatagramSocket(port).close() }.isFailure

    /** Starts the app with Home's receiver on [port] and waits until it listens. */
    private fun startHome() {
        // Set before launch because Home reads it when it starts its receiver.
        SettingsFragment.currentUdpPort = port
        controller = launchMain()
        waitUntil { isBound(port) }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun jpeg(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) image.setRGB(x, x % height, x * 0x010203)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Sends [data] as frame [frameId], 1000-byte chunks, in the order [order] gives. */
    private fun send(frameId: Int, data: ByteArray, lat: Double = 0.0, lon: Double = 0.0, alt: Double = 0.0,
                     timestamp: Double = 0.0, order: (List<Int>) -> List<Int> = { it }) {
        // With 1000-byte chunks a 2500-byte JPEG becomes packets of 1000, 1000 and 500 bytes,
        // totalChunks 3, indices 0 to 2.
        val chunks = data.toList().chunked(1000).map { it.toByteArray() }
        DatagramSocket().use { socket ->
            for (index in order(chunks.indices.toList())) {
                val chunk = chunks[index]
                val header = TorvoDorPacketHeader(TORVODOR_MAGIC, frameId, chunks.size.toShort(), index.toShort(),
                    chunk.size.toShort(), timestamp, lat, lon, alt, calculateCrc16(chunk), 0)
                val packet = TorvoDorPacketHeader.toByteArray(header) + chunk
                socket.send(DatagramPacket(packet, packet.size, InetAddress.getLoopbackAddress(), port))
            }
        }
    }

    @Test
    fun framesAreReassembledDecodedAndShownWithTheirGps() {
        // UTC fixes the time line: 3723.9 s is 1 h 2 min 3.9 s, shown as 01:02:03 with the
        // fraction dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        startHome()
        send(1, jpeg(320, 240), lat = 1.0, lon = 2.0, alt = 3.0)
        // chunks out of order, one packet of another protocol in between
        DatagramSocket().use { it.send(DatagramPacket(ByteArray(60), 60, InetAddress.getLoopbackAddress(), port)) }
        // Frame 2 arrives last chunk first yet must still be reassembled.
        send(2, jpeg(640, 480), 31.2304, 121.4737, 12.5, timestamp = 3723.9) { it.reversed() }
        waitUntil { activity.text(R.id.gps_text).contains("31.230400") }
        assertEquals("Latitude: 31.230400°\nLongitude: 121.473700°\nAltitude: 12.5 m\nTime: 01:02:03",
            activity.text(R.id.gps_text))
        val bitmap = (activity.findViewById<ImageView>(R.id.video_image).drawable as BitmapDrawable).bitmap
        // 640 by 480 shows the view holds frame 2, not the smaller frame 1.
        assertEquals(640 to 480, bitmap.width to bitmap.height)
    }

    @Test
    fun statsReachTheStatsTextOnceASecond() {
        startHome()
        send(1, jpeg(64, 48))
        // Sleeping just over a second puts frame 2 into a later one-second stats period than frame
        // 1.
        Thread.sleep(1100)
        send(2, jpeg(64, 48))
        waitUntil { activity.text(R.id.stats_text).isNotEmpty() }
        // the next second holds three whole frames
        send(3, jpeg(64, 48))
        send(4, jpeg(64, 48))
        Thread.sleep(1100)
        send(5, jpeg(64, 48))
        // Frame 5, sent after another second, closes the period holding frames 2 to 4, so the text
        // starts with FPS: 3.
        waitUntil { activity.text(R.id.stats_text).startsWith("FPS: 3\n") }
        assertTrue(activity.text(R.id.stats_text),
            Regex("FPS: \\d+\nSpeed: \\d+ KB/s\nPacket Loss: 0.0%").matches(activity.text(R.id.stats_text)))
    }

    @Test
    fun aTakenPortIsReported() {
        // This socket keeps the port taken, so the receiver's socket creation fails and both the
        // status text and a toast report it.
        DatagramSocket(port).use {
            SettingsFragment.currentUdpPort = port
            controller = launchMain()
            waitUntil { activity.text(R.id.status_text).startsWith("❌ UDP 套接字创建失败") }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("错误: UDP 套接字创建失败"))
        }
    }

    @Test
    fun saveFrameNeedsAFrame() {
        startHome()
        activity.click(R.id.save_button)
        assertEquals("还没有接收到图像", ShadowToast.getTextOfLatestToast())
        send(1, jpeg(64, 48))
        // GPS text appearing means a frame was received, so the second save has something to
        // store.
        waitUntil { activity.text(R.id.gps_text).isNotEmpty() }
        activity.click(R.id.save_button)
        assertEquals("帧已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordToggles() {
        startHome()
        activity.click(R.id.record_button)
        // Each click flips both the button label and the status text.
        assertEquals("⏹ 停止录制" to "正在录制...", activity.text(R.id.record_button) to activity.text(R.id.status_text))
        activity.click(R.id.record_button)
        assertEquals("⏺ 开始录制" to "录制已停止", activity.text(R.id.record_button) to activity.text(R.id.status_text))
    }

    @Test
    fun homeListensOnThePortSetInSettings() {
        startHome()
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomBar.selectedItemId = R.id.settingsFragment
        idleMain()
        // Returning to Home must pick up the port typed in Settings; reassigning port also makes
        // send target it.
        port = freePort()
        activity.findViewById<EditText>(R.id.udp_port_input).setText(port.toString())
        bottomBar.selectedItemId = R.id.homeFragment
        idleMain()
        waitUntil { isBound(port) }
        send(1, jpeg(64, 48), lat = 5.0)
        // A latitude of 5.0 shows the packet came in on the new port.
        waitUntil { activity.text(R.id.gps_text).startsWith("Latitude: 5.000000°") }
    }
}
