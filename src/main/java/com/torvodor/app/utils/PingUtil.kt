/*
 * Runs the system ping command on an IO thread and turns its output into a PingResult with min,
 * max and average reply times and packet loss. ping starts the process and drains stdout and
 * stderr in two concurrent coroutines so that neither pipe fills and stalls the child, then waits
 * for it to exit. Reply times are pulled from stdout lines by a regex. A run with no matched reply
 * is reported unreachable, with the stream text as the error. pingMultiple calls ping once per
 * host in turn, while pingMultipleParallel runs one child coroutine per host.
 */
package com.torvodor.app.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class PingUtil {

    companion object {

        private const val TAG = "PingUtil"

        suspend fun ping(
            host: String,
            count: Int = 4,
            timeout: Int = 5
        ): PingResult = withContext(Dispatchers.IO) {
            var process: Process? = null
            try {
                // The arguments go to exec as an array with no shell, so the host string is passed
                // to ping as one argument; -c sets how many replies to send and -W how long to
                // wait for each.
                val command = arrayOf("ping", "-c", count.toString(), "-W", timeout.toString(), host)
                process = Runtime.getRuntime().exec(command)

                val stdout = StringBuilder()
                val stderr = StringBuilder()

                val outReader = BufferedReader(InputStreamReader(process.inputStream))
                val errReader = BufferedReader(InputStreamReader(process.errorStream))

                // Reads stdout and collects the round-trip time of every reply line
                val outJob = async {
                    var line: String?
                    val times = mutableListOf<Long>()
                    var successCount = 0
                    // Matches both "time=12.7 ms" and "time<1 ms"; toLong below truncates, so 12.7
                    // becomes 12 and <1 becomes 0.
                    val timeRegex = Regex("""time[=<]+([\d.]+)\s*ms""")

                    while (outReader.readLine().also { line = it } != null) {
                        line?.let { l ->
                            stdout.append(l).append('\n')
                            timeRegex.find(l)?.let {
                                val t = it.groupValues[1].toDoubleOrNull()
                                if (t != null) {
                                    times.add(t.toLong())
                                    // successCount grows only when a time is added, so it always
                                    // equals times.size.
                                    successCount++
                                }
                            }
                        }
                    }
                    Pair(times, successCount)
                }

                val errJob = async {
                    var line: String?
                    while (errReader.readLine().also { line = it } != null) {
                        line?.let { stderr.append(it).append('\n') }
                    }
                }

                // Both streams are read to the end before waitFor, so the child cannot block on a
                // full pipe while this call waits for it.
                val (times, successCount) = outJob.await()
                errJob.await()

                outReader.close()
                errReader.close()
                process.waitFor()

                if (successCount > 0) {
                    val minTime = times.minOrNull() ?: 0L
                    val maxTime = times.maxOrNull() ?: 0L
                    val avgTime = if (times.isNotEmpty()) times.average().toLong() else 0L
                    // Loss is measured against the requested count, so with count 4 and 3 parsed
                    // replies it is (4 - 3) * 100 / 4 = 25.0.
                    val packetLoss = (count - successCount) * 100.0 / count

                    PingResult(
                        host = host,
                        isReachable = true,
                        minTime = minTime,
                        maxTime = maxTime,
                        averageTime = avgTime,
                        packetLoss = packetLoss
                    )
                } else {
                    // stderr text is preferred and stdout is the fallback; if both are blank, a
                    // fixed message naming the host is used.
                    val errMsg = if (stderr.isNotEmpty()) stderr.toString().trim() else stdout.toString().trim()
                    PingResult(
                        host = host,
                        isReachable = false,
                        errorMessage = errMsg.ifEmpty { "无法连接到 $host" }
                    )
                }
            } catch (e: Exception) {
                // Any exception thrown here, such as exec failing to start ping, is returned as an
                // unreachable result with its message.
                PingResult(
                    host = host,
                    isReachable = false,
                    errorMessage = e.message ?: "未知错误"
                )
            } finally {
                // After a read error or a cancelled call, this ends ping and closes its pipes.
                process?.destroy()
            }
        }

        suspend fun pingMultiple(
            hosts: List<String>,
            count: Int = 4,
            timeout: Int = 5
        ): List<PingResult> = withContext(Dispatchers.IO) {
            // Hosts are pinged one after another, so the total time is roughly the sum of each
            // ping's duration.
            hosts.map { host ->
                ping(host, count, timeout)
            }
        }

        suspend fun pingMultipleParallel(
            hosts: List<String>,
            count: Int = 4,
            timeout: Int = 5
        ): List<PingResult> = withContext(Dispatchers.IO) {
            // Each host gets its own async child, and awaitAll returns the results in the same
            // order as hosts.
            hosts.map { host ->
                async {
                    ping(host, count, timeout)
                }
            }.awaitAll()
        }
    }
}
