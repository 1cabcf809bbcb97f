/*
 * Provides a settings screen that edits a UDP port shared with other screens and runs ping
 * diagnostics against one typed host or a fixed list of hosts. Views are bound and given defaults
 * first, then listeners copy each edit or spinner choice into fields. The ping buttons start
 * coroutines in the fragment's lifecycleScope that read those fields and call PingUtil. Each run
 * shows the progress bar and disables both ping buttons until its result text is written.
 */
package com.torvodor.app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torvodor.app.R
import com.torvodor.app.utils.PingResult
import com.torvodor.app.utils.PingUtil
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    companion object {
        private const val TAG = "SettingsFragment"

        // The port last set here; HomeFragment's receiver listens on it each time it starts.
        var currentUdpPort = 9999
    }

    // UI 组件
    private var udpPortEditText: EditText? = null
    private var hostEditText: EditText? = null
    private var pingCountSpinner: Spinner? = null
    private var timeoutSpinner: Spinner? = null
    private var singlePingButton: Button? = null
    private var multiplePingButton: Button? = null
    private var resultTextView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var clearButton: Button? = null

    // 当前设置
    private var currentHost = "192.168.1.1"
    /**
     * Must match the spinner's default index 2, whose label is "4", so a ping before any selection
     * still uses 4.
     */
    private var currentPingCount = 4
    /**
     * Seconds; matches the timeout spinner's default index 2, whose label is "5秒".
     */
    private var currentTimeout = 5

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * initUI must run before setupListeners, because the listeners are attached to views that
     * initUI looks up and fills.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
        setupListeners()
    }

    private fun initUI(view: View) {
        udpPortEditText = view.findViewById(R.id.udp_port_input)
        hostEditText = view.findViewById(R.id.host_input)
        pingCountSpinner = view.findViewById(R.id.ping_count_spinner)
        timeoutSpinner = view.findViewById(R.id.timeout_spinner)
        singlePingButton = view.findViewById(R.id.single_ping_button)
        multiplePingButton = view.findViewById(R.id.multiple_ping_button)
        resultTextView = view.findViewById(R.id.result_text)
        progressBar = view.findViewById(R.id.ping_progress)
        clearButton = view.findViewById(R.id.clear_button)

        // 默认值
        udpPortEditText?.setText(currentUdpPort.toString())
        hostEditText?.setText(currentHost)

        // Ping 次数与超时选项
        setupSpinners()
        
        // 隐藏进度条
        progressBar?.visibility = View.GONE
    }

    /**
     * Options are plain display strings; the numeric values come from the position mappings in
     * setupListeners, so reordering an array here needs the matching when updated.
     */
    private fun setupSpinners() {
        // Ping 次数
        val countOptions = arrayOf("1", "2", "4", "8", "16")
        val countAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, countOptions)
        countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pingCountSpinner?.adapter = countAdapter
        pingCountSpinner?.setSelection(2) // 默认 4

        // 超时时间
        val timeoutOptions = arrayOf("1秒", "3秒", "5秒", "10秒")
        val timeoutAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, timeoutOptions)
        timeoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        timeoutSpinner?.adapter = timeoutAdapter
        timeoutSpinner?.setSelection(2) // 默认 5秒
    }

    /**
     * Every listener writes into a field, and the ping methods read those fields only when a
     * button is pressed.
     */
    private fun setupListeners() {
        // UDP 端口监听
        udpPortEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text, such as "" or "abc", falls back to 9999 rather than
                // keeping the last valid port.
                currentUdpPort = s?.toString()?.toIntOrNull() ?: 9999
            }
        })

        // 主机地址监听
        hostEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Editing normally gives a non-null Editable, so clearing the box stores "" and
                // not the fallback; the empty check on the single-ping button catches that case.
                // The text is not trimmed.
                currentHost = s?.toString() ?: "192.168.1.1"
            }
        })

        // Ping 次数选择
        pingCountSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps spinner position to count in countOptions order; position 3 gives 8 pings.
                // Out-of-range positions fall back to 4.
                currentPingCount = when (position) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    3 -> 8
                    4 -> 16
                    else -> 4
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 超时时间选择
        timeoutSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 1 gives 3 seconds. Any unknown position falls back to 5, the same as
                // the field default.
                currentTimeout = when (position) {
                    0 -> 1
                    1 -> 3
                    2 -> 5
                    3 -> 10
                    else -> 5
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 单次 Ping 按钮
        singlePingButton?.setOnClickListener {
            // Only an empty string is rejected. Whitespace or a malformed host is passed to
            // PingUtil unchanged.
            if (currentHost.isEmpty()) {
                Toast.makeText(context, "请输入主机地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            performSinglePing()
        }

        // 多主机 Ping 按钮
        multiplePingButton?.setOnClickListener {
            performMultiplePing()
        }

        // 清空按钮
        clearButton?.setOnClickListener {
            resultTextView?.text = ""
        }
    }

    /**
     * Runs on the lifecycleScope's main dispatcher, so views can be updated directly before and
     * after the ping call.
     */
    private fun performSinglePing() {
        lifecycleScope.launch {
            showProgress(true)
            resultTextView?.text = "正在 Ping ${currentHost}..."

            // The current host, count and timeout are read once at launch, so edits made during
            // the ping do not affect this run.
            val result = PingUtil.ping(currentHost, currentPingCount, currentTimeout)
            
            showProgress(false)
            
            resultTextView?.text = if (result.isReachable) {
                """
                    ✅ Ping 成功!
                    主机: ${result.host}
                    最小延迟: ${result.minTime} ms
                    最大延迟: ${result.maxTime} ms
                    平均延迟: ${result.averageTime} ms
                    丢包率: ${"%.1f".format(result.packetLoss)}%
                """.trimIndent()
            } else {
                """
                    ❌ Ping 失败
                    主机: ${result.host}
                    错误: ${result.errorMessage}
                """.trimIndent()
            }
        }
    }

    /**
     * The initial line is replaced when the run finishes, because the full report is built
     * separately and set in one assignment.
     */
    private fun performMultiplePing() {
        lifecycleScope.launch {
            showProgress(true)
            resultTextView?.text = "正在 Ping 多个常见地址...\n"

            val commonHosts = listOf("8.8.8.8", "1.1.1.1", "114.114.114.114", "192.168.1.1")
            val results = PingUtil.pingMultipleParallel(commonHosts, currentPingCount, currentTimeout)
            
            showProgress(false)
            
            val resultBuilder = StringBuilder()
            resultBuilder.append("📊 多主机 Ping 结果:\n\n")
            
            // Entries are printed in the order PingUtil returns them. Each entry shows either its
            // latency range and packet loss or its error message.
            for (result in results) {
                if (result.isReachable) {
                    resultBuilder.append("✅ ${result.host}\n")
                    resultBuilder.append("   延迟: ${result.averageTime} ms (${result.minTime}~${result.maxTime} ms)\n")
                    resultBuilder.append("   丢包: ${"%.1f".format(result.packetLoss)}%\n\n")
                } else {
                    resultBuilder.append("❌ ${result.host}\n")
                    resultBuilder.append("   错误: ${result.errorMessage}\n\n")
                }
            }
            
            resultTextView?.text = resultBuilder.toString()
        }
    }

    /**
     * Both ping buttons are disabled while a run is active, so at most one run can be started from
     * them at a time. The clear button stays enabled.
     */
    private fun showProgress(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
        singlePingButton?.isEnabled = !show
        multiplePingButton?.isEnabled = !show
    }
}
