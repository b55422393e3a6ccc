/*
 * Collects the results of one request's tests into a RunSuite.Builder, prints failures and reports
 * running and finished status through runningText. Each test is expected to go start, then
 * optionally failed, then end. The end call builds the current test's result and appends it to the
 * suite.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.terminal.Terminal
import com.intellij.httpClient.http.request.run.console.HttpClientOutputPrinter

class RequestRunSession(
  val terminal: Terminal,
  val declaration: RequestDeclaration,
  val runningText: (String) -> Unit) : RunSession {

  val suiteBuilder = RunSuite.Builder()
  /**
   * Replaced at every test start, so one test's name, error or success flag never carries into the
   * next test.
   */
  private var testBuilder = RunResult.Builder(declaration)

  override fun printWarning(title: String, message: String) {
    terminal.danger("Warning! $title\n$message")
  }

  override fun printSuiteStart(printer: HttpClientOutputPrinter, suite: String, size: Int) {
    suiteBuilder.name = suite
  }

  override fun printTestStart(printer: HttpClientOutputPrinter, name: String, hint: String?) {
    runningText("Running ${declaration.requestPosition} $name")
    testBuilder = RunResult.Builder(declaration)
    testBuilder.testName = name
  }

  override fun printTestFailed(printer: HttpClientOutputPrinter, name: String, message: String) {
    terminal.danger("Failed ${declaration.file.name}${declaration.requestPosition} $name")
    if (message.isNotEmpty()) {
      terminal.danger("\n$message")
    }
    testBuilder.error = message
    testBuilder.success = false
  }

  override fun printTestEnd(printer: HttpClientOutputPrinter, name: String, duration: Long) {
    runningText("Finished ${declaration.requestPosition} $name")
    testBuilder.durationMs = duration
    suiteBuilder.results.add(testBuilder.build())
  }

}
