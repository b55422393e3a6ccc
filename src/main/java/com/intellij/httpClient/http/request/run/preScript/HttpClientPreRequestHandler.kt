/*
 * Runs a pre-request script through the application's JavaScript engine under the request's name,
 * passing the one printer for both output arguments and null as the response.
 */
package com.intellij.httpClient.http.request.run.preScript

import com.intellij.httpClient.http.request.environment.RunRequestInfo
import com.intellij.httpClient.http.request.psi.HttpRequestScript
import com.intellij.httpClient.http.request.run.console.HttpClientOutputPrinter
import com.intellij.httpClient.http.request.run.jsEngine

class HttpClientPreRequestHandler(private val script: HttpRequestScript, private val name: String) {
  fun handle(printer: HttpClientOutputPrinter, requestInfo: RunRequestInfo) = jsEngine().execute(script, name, printer, printer, null)
}
