/*
 * Sends plain HTTP requests with Apache HttpClient and turns each reply into a
 * CommonClientResponse. tryExecuteRequest picks the support for a request context and captures
 * every failure in a Result. For each request, execute builds a new client from the helper
 * service's proxy, the timeouts in RunTestSessionHolder and the request's SSL settings. It then
 * adds stored cookies and sends the request on the IO dispatcher. Finally it reports Set-Cookie
 * values to the response listener and reads the body as text, as a binary file or as empty.
 */
package com.intellij.httpClient.execution.impl

import com.intellij.httpClient.cli.RunTestSessionHolder
import com.intellij.httpClient.execution.HttpClientDnsResolverProvider
import com.intellij.httpClient.execution.HttpClientUserMimeTypeRegistry
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.execution.ssl.SslConfiguration
import com.intellij.httpClient.http.request.run.HttpRequestExecutionHelperService
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TimeoutUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpHost
import org.apache.http.HttpRequestInterceptor
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import java.net.HttpCookie
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

data class RequestExecutionResult(val request: CommonClientRequest, val response: CommonClientResponse)

suspend fun tryExecuteRequest(runContext: RunContext, requestContext: RequestContext): Result<RequestExecutionResult> = runCatching {
  /**
   * A method that no registered support accepts becomes a failed Result holding
   * HttpRequestValidationException, rather than a throw.
   */
  val support = RequestExecutionSupport.forContext(requestContext)
                ?: throw HttpRequestValidationException("Unsupported request method ${requestContext.method}")
  support.execute(runContext)
}

open class HttpRequestRunSupport : RequestExecutionSupport<RestClientRequest>() {
  override val requestConverter: RequestConverter<RestClientRequest> = HttpRequestConverter()

  /**
   * Handles every method except the two that have their own supports, so GET, POST and any custom
   * verb come here.
   */
  override fun supportsContext(context: RequestContext) = context.method != "WEBSOCKET" && context.method != "GRAPHQL"

  override suspend fun execute(request: RestClientRequest, runContext: RunContext): CommonClientResponse = withContext(Dispatchers.IO) {
    val application = ApplicationManager.getApplication()
    val proxy = application.getService(HttpRequestExecutionHelperService::class.java).proxySettings
    val config = RequestConfig.custom()
      .setConnectTimeout(RunTestSessionHolder.connectTimeout)
      .setSocketTimeout(RunTestSessionHolder.socketTimeout)
      .setProxy(proxy?.let { HttpHost(it.host, it.port) })
      .build()
    // A client is built for each request and closed with it, so no connection is reused across
    // requests.
    val clientBuilder = HttpClients.custom()
      .setDefaultRequestConfig(config)
      .setDnsResolver(application.getService(HttpClientDnsResolverProvider::class.java).resolver)
      .disableCookieManagement()
      .addInterceptorLast(HttpRequestInterceptor { sent, _ -> request.actualSentHeaders = sent.allHeaders.map { java.util.Map.entry(it.name, it.value) } })
    (request.sslConfiguration as? SslConfiguration.Configured)?.let {
      clientBuilder.setSSLContext(it.sslContext)
      if (!it.verifyHostName) clientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
    }

    val uri = URI(request.url)
    val message = RequestBuilder.create(request.method).setUri(uri)
    request.headers.forEach { message.addHeader(it.key, it.value) }
    val cookies = RunTestSessionHolder.cookieStorage?.getCookies(uri).orEmpty()
    // Stored cookies go into one header as name=value pairs separated by "; ", for example a=1;
    // b=2.
    if (cookies.isNotEmpty()) message.addHeader("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" })
    // The body text is encoded as UTF-8, Kotlin's default for toByteArray.
    request.body?.let { message.entity = ByteArrayEntity(it.toByteArray()) }

    // Timing starts just before the client is built and ends after the body has been read.
    val startTs = System.nanoTime()
    clientBuilder.build().use { client ->
      client.execute(message.build()).use { response ->
        val setCookies = response.getHeaders("Set-Cookie").flatMap { HttpCookie.parse(it.value) }
          .map { RestClientRequest.Biscuit(it.name, it.value, it.domain ?: uri.host, it.path ?: "/") }
        if (setCookies.isNotEmpty()) runContext.responseListener.onSetCookies(setCookies.toMutableList())

        val entity = response.entity
        val body = when {
          entity == null -> CommonClientResponseBody.Empty
          // Binary bodies are copied to a temp file and offered as an already completed Deferred.
          application.getService(HttpClientUserMimeTypeRegistry::class.java).isBinary(entity.contentType?.value) -> {
            val file = Files.createTempFile("http-client", null)
            entity.content.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
            val content = CommonClientResponseBody.Binary.Content(VirtualFile(file))
            CommonClientResponseBody.Binary(CommonClientResponseBody.Binary.ContentDescriptor(CompletableDeferred(content)))
          }
          else -> EntityUtils.toString(entity, Charsets.UTF_8).let { if (it.isEmpty()) CommonClientResponseBody.Empty else CommonClientResponseBody.Text(it) }
        }
        val time = TimeoutUtil.getDurationMillis(startTs)
        val status = response.statusLine
        val headers = response.allHeaders.map { java.util.Map.entry(it.name, it.value) }
        CommonClientResponse(
          body = body,
          statusPresentation = "${status.statusCode} ${status.reasonPhrase}",
          presentationHeader = (listOf(status.toString()) + headers.map { "${it.key}: ${it.value}" }).joinToString("\n"),
          presentationFooter = "Response code: ${status.statusCode}; Time: ${time}ms",
          executionTime = time,
          status = status.statusCode,
          headers = headers,
        )
      }
    }
  }
}
