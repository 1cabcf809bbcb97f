package com.torvodor.app.utils

/**
 * Result of PingUtil.ping: delays in ms, loss in percent.
 */
data class PingResult(
    val host: String,
    val isReachable: Boolean,
    val minTime: Long = 0L,
    val maxTime: Long = 0L,
    val averageTime: Long = 0L,
    val packetLoss: Double = 100.0,
    val errorMessage: String? = null
)
