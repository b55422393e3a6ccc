/*
 * Handles events for one request: it copies cookies from the response into the shared cookie
 * storage when that storage exists. It records an error response as a failed result in the suite
 * builder and prints it.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.terminal.Terminal
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.http.request.run.RestClientResponseErrorHandlerListener
import com.intellij.util.TimeoutUtil

class RequestExecutionListener(
  val suiteBuilder: RunSuite.Builder,
  val request: RequestDeclaration,
  val terminal: Terminal
) : RestClientResponseErrorHandlerListener() {

  /**
   * Must be set before the request is sent, because error durations are measured from it.
   */
  var startTs: Long = 0

  override fun onSetCookies(cookies: MutableCollection<out RestClientRequest.Biscuit>) {
    RunTestSessionHolder.cookieStorage?.let {
      cookies.forEach { cookie -> it.addCookie(cookie) }
    }
  }

  override fun onErrorResponse(response: String) {
    suiteBuilder.results.add(RunResult(request, "Response", false, response, TimeoutUtil.getDurationMillis(startTs), null))
    terminal.danger("Unable to get response for ${request.file.name}${request.requestPosition}:\n$response")
  }
}
