/*
 * Models the TLS setup of a request in two stages. NotYetConfigured keeps only the insecure flag,
 * and toConfigured turns that flag into an SSLContext plus a host-name check flag.
 */
package com.intellij.httpClient.execution.ssl

import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

sealed class SslConfiguration {
  class NotYetConfigured(private val insecure: Boolean) : SslConfiguration() {
    /**
     * Insecure gives a context that accepts any certificate chain, with no host-name check.
     * Otherwise the JVM default context is used and host names are checked.
     */
    fun toConfigured() = if (insecure) Configured(trustAll(), false) else Configured(SSLContext.getDefault(), true)
  }

  class Configured(val sslContext: SSLContext, val verifyHostName: Boolean) : SslConfiguration()
}

private fun trustAll(): SSLContext = SSLContext.getInstance("TLS").apply {
  val trustManager = object : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
    override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
  }
  // Null key managers and a null random source let the JSSE provider use its defaults.
  init(null, arrayOf<TrustManager>(trustManager), null)
}
