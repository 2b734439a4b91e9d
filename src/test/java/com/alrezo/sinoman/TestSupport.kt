package com.alrezo.sinoman

import com.alrezo.sinoman.stub.BackendStub
import org.robolectric.shadows.ShadowLooper

/** The backend stand-in for the app under test: one a JVM, since ApiClient reads its base URL once. */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub.start().also {
            it.resendCooldownSeconds = 0
            System.setProperty("sinoman.api.baseUrl", it.baseUrl)
        }
    }
}

/** Runs the paused main looper until [condition] holds: network and Glide results come back through it. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}
