/*
 * Shows live images, GPS text and link statistics received over UDP, and handles a save button and
 * a record button. The receiver is created when the view is created, with this fragment as its
 * listener, and it is stopped and dropped when the view is destroyed, so its lifetime follows the
 * view. Frame callbacks keep the latest frame, decode its image bytes and update the image and GPS
 * text. Stats and error callbacks each write to their own views. The save button decodes the
 * stored frame again, and the record button flips a flag and relabels itself.
 */
package com.torvodor.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.torvodor.app.R
import com.torvodor.app.network.DecodedFrame
import com.torvodor.app.network.UdpReceiver
import com.torvodor.app.network.UdpReceiverListener
import com.torvodor.app.utils.BitmapUtils

/**
 * Home Fragment
 * 
 * 显示内容：
 * - 通过 UDP 接收的实时图像
 * - GPS 信息（纬度、经度、高度、时间）
 * - 统计信息（FPS、速率、丢包率）
 * - 两个主要按钮：Save frame、Toggle recording
 */
class HomeFragment : Fragment(), UdpReceiverListener {
    
    companion object {
        private const val TAG = "HomeFragment"
    }
    
    // 网络层
    private var udpReceiver: UdpReceiver? = null
    
    // UI 控件
    private var videoImageView: ImageView? = null
    private var gpsTextView: TextView? = null
    private var statsTextView: TextView? = null
    private var statusTextView: TextView? = null
    private var saveButton: Button? = null
    private var recordButton: Button? = null
    
    // 状态
    private var isRecording = false
    /**
     * Holds the most recent frame. It is replaced on every decode callback, even when the bitmap
     * cannot be decoded or the view is gone, so the save button always sees the latest frame. It
     * stays null until the first frame arrives.
     */
    private var currentFrame: DecodedFrame? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化 UI 控件
        initUI(view)
        
        // 启动 UDP 接收器
        startUdpReceiver()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        stopUdpReceiver()
    }
    
    /**
     * 初始化所有 UI 控件
     */
    private fun initUI(view: View) {
        videoImageView = view.findViewById(R.id.video_image)
        gpsTextView = view.findViewById(R.id.gps_text)
        statsTextView = view.findViewById(R.id.stats_text)
        statusTextView = view.findViewById(R.id.status_text)
        saveButton = view.findViewById(R.id.save_button)
        recordButton = view.findViewById(R.id.record_button)
        
        // 绑定按钮事件
        saveButton?.setOnClickListener { onSaveFrameClicked() }
        recordButton?.setOnClickListener { onRecordToggled() }
    }
    
    /**
     * 启动 UDP 接收器
     */
    private fun startUdpReceiver() {
        // The null check keeps a second receiver from being created. The port is read only here,
        // so a later change to SettingsFragment.currentUdpPort takes effect only after the view is
        // created again.
        if (udpReceiver == null) {
            udpReceiver = UdpReceiver(
                listenPort = SettingsFragment.currentUdpPort,
                listener = this
            )
            udpReceiver?.start()
            
            updateStatus("接收器已启动，等待数据...")
        }
    }
    
    /**
     * 停止 UDP 接收器
     */
    private fun stopUdpReceiver() {
        udpReceiver?.stop()
        // Clearing the reference lets startUdpReceiver build a fresh receiver when the view is
        // created again.
        udpReceiver = null
    }
    
    // ========== UdpReceiverListener 实现 ==========
    
    /**
     * 收到新帧时调用
     */
    override fun onFrameDecoded(frame: DecodedFrame) {
        currentFrame = frame
        
        // 注意：fragment 的视图可能已经被销毁，需要检查
        val bitmap = BitmapUtils.decodeBitmap(frame.imageData)
        
        // Decoding happens before the view check. Both a failed decode and a destroyed view skip
        // the image and GPS updates together.
        if (bitmap != null && view != null) {
            videoImageView?.setImageBitmap(bitmap)
            
            // 更新 GPS 信息
            updateGpsInfo(frame)
        }
    }
    
    /**
     * 统计信息更新
     */
    override fun onStatsUpdated(fps: Int, kbps: Int, packetLoss: Double) {
        statsTextView?.let {
            // For example, fps 24, kbps 512 and packetLoss 2.345 give "FPS: 24", "Speed: 512 KB/s"
            // and "Packet Loss: 2.3%". The %% prints a literal percent sign after the value, which
            // is shown unchanged except for rounding.
            it.text = String.format(
                "FPS: %d\nSpeed: %d KB/s\nPacket Loss: %.1f%%",
                fps, kbps, packetLoss
            )
        }
    }
    
    /**
     * 错误回调
     */
    override fun onError(message: String, exception: Exception?) {
        // Skips the toast and the status update once the view has been destroyed.
        if (view != null) {
            Toast.makeText(context, "错误: $message", Toast.LENGTH_SHORT).show()
            updateStatus("❌ $message")
        }
    }
    
    // ========== UI 交互 ==========
    
    /**
     * Save frame 按钮点击
     * 解码当前帧，成功时提示已保存（不写入存储）
     */
    private fun onSaveFrameClicked() {
        // The let block always returns Unit, so the elvis toast runs only when currentFrame is
        // null, not when decoding fails.
        currentFrame?.let { frame ->
            val bitmap = BitmapUtils.decodeBitmap(frame.imageData)
            if (bitmap != null) {
                Toast.makeText(context, "帧已保存", Toast.LENGTH_SHORT).show()
            }
        } ?: Toast.makeText(context, "还没有接收到图像", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Record 按钮点击
     * 切换录制状态
     */
    private fun onRecordToggled() {
        isRecording = !isRecording
        recordButton?.text = if (isRecording) "⏹ 停止录制" else "⏺ 开始录制"
        
        updateStatus(if (isRecording) "正在录制..." else "录制已停止")
    }
    
    // ========== UI 更新辅助方法 ==========
    
    /**
     * 更新 GPS 信息显示
     */
    private fun updateGpsInfo(frame: DecodedFrame) {
        gpsTextView?.let {
            it.text = String.format(
                "Latitude: %.6f°\nLongitude: %.6f°\nAltitude: %.1f m\nTime: %s",
                frame.lat,
                frame.lon,
                frame.alt,
                getTimeString(frame.timestamp)
            )
        }
    }
    
    /**
     * 更新状态信息
     */
    private fun updateStatus(message: String) {
        statusTextView?.text = message
    }
    
    /**
     * 格式化时间戳（秒）
     */
    private fun getTimeString(timestamp: Double): String {
        // The fractional part is dropped before the value is converted to milliseconds. For
        // example, 3661.9 becomes 3661 s and then 3661000 ms, which formats as 01:01:01 in UTC and
        // is then shifted by the device's default time zone.
        val seconds = timestamp.toLong()
        val millis = seconds * 1000
        val formatter = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        return formatter.format(java.util.Date(millis))
    }
}
