/*
 * Runs a WEBSOCKET request with the JDK HTTP client. It connects with the request headers, sends
 * the messages from the body, collects every text message the server sends and waits up to the
 * socket timeout for the close. A listener passes messages and the close outcome from the client's
 * threads into a thread-safe list and a future, and execute reads both.
 */
package com.intellij.httpClient.executor.websocket

import com.intellij.httpClient.cli.RunTestSessionHolder
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.execution.impl.HttpRequestConverter
import com.intellij.util.TimeoutUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class WebSocketClientRequestExecutionSupport : RequestExecutionSupport<RestClientRequest>() {
  override val requestConverter: RequestConverter<RestClientRequest> = HttpRequestConverter()

  override fun supportsContext(context: RequestContext) = context.method == "WEBSOCKET"

  override suspend fun execute(request: RestClientRequest, runContext: RunContext): CommonClientResponse {
    val messages = CopyOnWriteArrayList<String>()
    val closed = CompletableFuture<String>()
    val listener = object : WebSocket.Listener {
      // Text frames can arrive in fragments. They are joined here until the last fragment ends the
      // message.
      private val message = StringBuilder()

      override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        message.append(data)
        if (last) {
          messages.add(message.toString())
          message.setLength(0)
        }
        // Asks for the next message; without this request the client delivers no more.
        webSocket.request(1)
        return null
      }

      override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // trim drops the trailing space when the reason is empty, giving for example "Connection
        // closed by server: 1000".
        closed.complete("Connection closed by server: $statusCode $reason".trim())
        return null
      }

      override fun onError(webSocket: WebSocket, error: Throwable) {
        // closed.get then rethrows this error wrapped in ExecutionException, and the request
        // fails.
        closed.completeExceptionally(error)
      }
    }

    val startTs = System.nanoTime()
    val builder = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(RunTestSessionHolder.connectTimeout.toLong())).build().newWebSocketBuilder()
    request.headers.forEach { builder.header(it.key, it.value) }
    val webSocket = builder.buildAsync(URI(request.url), listener).await()
    // Messages are separated by lines that are exactly ===. Each trimmed, non-empty part is sent
    // whole and in order, waiting for each send to finish, so hello, ===, world sends hello and
    // then world.
    request.body?.split(Regex("^===$", RegexOption.MULTILINE))?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
      webSocket.sendText(it, true).await()
    }
    // get blocks, so it runs on the IO dispatcher. On timeout the socket is aborted and the status
    // reports the timeout instead of failing the request.
    val status = withContext(Dispatchers.IO) {
      try {
        closed.get(RunTestSessionHolder.socketTimeout.toLong(), TimeUnit.MILLISECONDS)
      }
      catch (e: TimeoutException) {
        webSocket.abort()
        "Connection closed after the socket timeout"
      }
    }
    val time = TimeoutUtil.getDurationMillis(startTs)
    return CommonClientResponse(
      body = CommonClientResponseBody.TextStream(messages.toList()),
      statusPresentation = status,
      presentationHeader = "WebSocket ${request.url}\n$status",
      presentationFooter = "${messages.size} messages received; Time: ${time}ms",
      executionTime = time,
    )
  }
}
