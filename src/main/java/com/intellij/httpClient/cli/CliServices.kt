/*
 * Supplies the command-line versions of the services the HTTP client asks for. These are proxy
 * settings parsed from text, a DNS resolver that can redirect localhost in Docker mode, and a
 * Jackson-backed JSON service. There are also dynamic variables, an in-memory variable store and a
 * lookup over the run's environment variables. The classes share no state with each other.
 */
package com.intellij.httpClient.cli

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.httpClient.execution.HttpClientDnsResolverProvider
import com.intellij.httpClient.execution.ssl.SslConfiguration
import com.intellij.httpClient.executor.util.json.HttpClientJsonService
import com.intellij.httpClient.http.request.dynamicVariables.HttpClientDynamicVariables
import com.intellij.httpClient.http.request.run.HttpClientSettings
import com.intellij.httpClient.http.request.run.HttpRequestExecutionHelperService
import com.intellij.httpClient.http.request.variables.HttpClientFileVariableStorage
import org.apache.http.conn.DnsResolver
import org.apache.http.impl.conn.SystemDefaultDnsResolver
import java.net.URI
import java.util.UUID
import kotlin.random.Random

class ProxySettings(val host: String, val port: Int) {
  companion object {
    fun parse(text: String) = URI(text).let { ProxySettings(it.host, it.port) }
  }
}

class CliHttpClientDnsResolverProvider(private val isDockerMode: Boolean) : HttpClientDnsResolverProvider {
  // In Docker mode localhost means the host machine, not the container.
  override val resolver = DnsResolver { host ->
    SystemDefaultDnsResolver.INSTANCE.resolve(if (isDockerMode && host == "localhost") "host.docker.internal" else host)
  }
}

class HttpRequestExecutionHelperServiceCli(
  override val proxySettings: ProxySettings?,
  override val jsEngine: JavaScriptEngine,
) : HttpRequestExecutionHelperService

class DynamicVariablesExtension : HttpClientDynamicVariables.DynamicVariablesProvider {
  /**
   * Only three names are handled and any other gives null. randomInt lies in 0..999 and timestamp
   * counts whole seconds since the epoch.
   */
  override fun getValue(name: String) = when (name) {
    "uuid" -> UUID.randomUUID().toString()
    "timestamp" -> (System.currentTimeMillis() / 1000).toString()
    "randomInt" -> Random.nextInt(1000).toString()
    else -> null
  }
}

class HttpClientCliJsonService : HttpClientJsonService {
  private val mapper = ObjectMapper()

  override fun parse(text: String): Any? = mapper.readValue(text, Any::class.java)

  override fun toJson(value: Any?): String = mapper.writeValueAsString(value)
}

class HttpClientCliFileVariableStorage : HttpClientFileVariableStorage {
  /**
   * Kept only in memory, so nothing stored here outlives the process.
   */
  private val values = HashMap<String, String>()

  override fun get(name: String) = values[name]

  override fun set(name: String, value: String) {
    values[name] = value
  }
}

class HttpSettingsServiceCli : HttpClientSettings

class HttpRequestCliEnvironment(val runEnvironment: RunEnvironment, private val insecure: Boolean) {
  /**
   * A new value is built on each read. It carries only the insecure flag until
   * SslConfiguration.NotYetConfigured.toConfigured turns it into an SSL context.
   */
  val sslConfiguration: SslConfiguration get() = SslConfiguration.NotYetConfigured(insecure)

  /**
   * Public variables win. For a name defined as public ["a","b"] and also as private, the result
   * is "a"; the private value is used only when no public value exists.
   */
  fun getValue(name: String) = runEnvironment.publicVariablesAsStrings[name]?.firstOrNull() ?: runEnvironment.privateVariables[name]
}
