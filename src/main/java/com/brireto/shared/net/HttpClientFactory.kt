/*
 * An extension applied inside each platform's client builder block, as the Android factory does,
 * so every client gets the same behaviour.
 */
package com.brireto.shared.net

import com.brireto.shared.appJson
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json

/**
 * 所有平台的 HttpClient 共享同一份配置：JSON 内容协商、ContentNegotiation、超时。
 * 平台差异（engine）由各 HttpClientFactory_*.kt 提供。
 */
fun HttpClientConfig<*>.installDefaults() {
    // Ktor then does not throw on non-2xx replies, so callers must check the status themselves.
    expectSuccess = false
    install(ContentNegotiation) { json(appJson) }
    install(HttpTimeout) {
        // The whole request is capped at 15 s, connecting at 10 s, and silence between socket
        // packets at 15 s.
        requestTimeoutMillis = 15_000
        connectTimeoutMillis = 10_000
        socketTimeoutMillis = 15_000
    }
    // The system property brireto.upstream (e.g. http://127.0.0.1:8080) sends every request to
    // that server, keeping path and query; unset, requests go where the clients name.
    System.getProperty("brireto.upstream")?.let { upstream ->
        val target = Url(upstream)
        install(createClientPlugin("Upstream") {
            onRequest { request, _ ->
                request.url.protocol = target.protocol
                request.url.host = target.host
                request.url.port = target.port
            }
        })
    }
}
