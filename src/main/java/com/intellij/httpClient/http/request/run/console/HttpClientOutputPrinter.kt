/*
 * Receives printed text; implementations decide where it goes.
 */
package com.intellij.httpClient.http.request.run.console

interface HttpClientOutputPrinter {
  fun print(text: String)
}
