/*
 * Calls PingUtil directly inside runBlocking against loopback addresses and an unresolvable name.
 * It checks reachability, loss, delay ordering and error text, and that multi-host pings keep the
 * input order.
 */
package com.torvodor.app.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PingUtilTest {

    @Test
    fun repliesAreCountedAgainstTheCountAsked() = runBlocking {
        val result = PingUtil.ping("127.0.0.1", count = 2, timeout = 1)
        assertTrue(result.isReachable)
        // Both replies count against count 2, so the loss is exactly zero.
        assertEquals(0.0, result.packetLoss, 0.0)
        assertTrue(result.minTime <= result.averageTime && result.averageTime <= result.maxTime)
    }

    @Test
    fun aFailedPingCarriesPingsOwnError() = runBlocking {
        val result = PingUtil.ping("no-such-host.invalid", count = 1, timeout = 1)
        assertFalse(result.isReachable)
        assertTrue(result.errorMessage!!, result.errorMessage!!.contains("no-such-host.invalid"))
    }

    @Test
    fun severalHostsKeepTheirOrder() = runBlocking {
        val hosts = listOf("127.0.0.2", "127.0.0.1")
        for (results in listOf(PingUtil.pingMultipleParallel(hosts, 1, 1), PingUtil.pingMultiple(hosts, 1, 1))) {
            assertEquals(hosts, results.map { it.host })
            assertTrue(results.all { it.isReachable })
        }
    }
}
