/*
 * Defines the mutable request model that the HTTP executors send, with its cookie type. It adds
 * small helpers: localized messages from a resource bundle, the DNS resolver provider interface,
 * and a content-type check that decides whether a response body is kept as binary.
 */
package com.intellij.httpClient.execution

import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.ssl.SslConfiguration
import org.apache.http.conn.DnsResolver
import java.util.ResourceBundle

class RestClientRequest(
  var method: String,
  val url: String,
  var headers: List<Map.Entry<String, String>>,
  var body: String?,
  override val outputFilePath: String?,
  var sslConfiguration: SslConfiguration,
) : CommonClientRequest {
  /** The headers as the HTTP client sent them, recorded on sending. */
  var actualSentHeaders: List<Map.Entry<String, String>> = emptyList()

  class Biscuit(val name: String, val value: String, val domain: String, val path: String)
}

object HttpClientExecutorBundle {
  private val bundle = ResourceBundle.getBundle("messages.HttpClientExecutorBundle")

  /**
   * Looks up the key and fills its placeholders with String.format, so a missing key throws.
   */
  fun message(key: String, vararg params: Any): String = bundle.getString(key).format(*params)
}

interface HttpClientDnsResolverProvider {
  val resolver: DnsResolver
}

class HttpClientUserMimeTypeRegistry {
  private val textTypes = listOf("text/", "json", "xml", "javascript", "x-www-form-urlencoded", "graphql", "yaml")

  /**
   * A missing content type counts as text. Otherwise the type is binary unless it contains one of
   * the markers, ignoring case, so application/json; charset=utf-8 is text and image/png is
   * binary.
   */
  fun isBinary(contentType: String?) = contentType != null && textTypes.none { contentType.contains(it, true) }
}
