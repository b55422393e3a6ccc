/*
 * Runs one declared HTTP request from the command line and records each stage as a RunResult in a
 * RunSuite builder. The first handleRequest registers a RequestRunSession, runs the optional
 * pre-request handler, then executes the request in a child coroutine scope that is cancelled
 * afterwards. After that it adds a Response result, optionally prints the request and response,
 * saves the response to a file and runs the response handler. A validation or execution failure
 * ends the run early with the results gathered so far, while failures in the handlers or the save
 * step are recorded and the run continues.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.terminal.Terminal
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.execution.ExecutionException
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.execution.impl.RequestExecutionResult
import com.intellij.httpClient.execution.impl.tryExecuteRequest
import com.intellij.httpClient.executor.util.unwrap
import com.intellij.httpClient.executor.util.unwrapError
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.httpClient.http.request.run.HttpClientResponseHandler
import com.intellij.httpClient.http.request.run.preScript.HttpClientPreRequestHandler
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.TimeoutUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope

/**
 * Holds the project, terminal and run specification shared by every request it handles;
 * runningText receives progress text from the pre-request and response handlers.
 */
internal class RequestHandler(
  val project: Project,
  val terminal: Terminal,
  val specification: RunSpecification,
  val applicationEnv: CoreApplicationEnvironment,
  val runningText: (text: String) -> Unit,
) {
  private val logLevel = specification.logLevel
  /**
   * Passes a value through the run environment's hideSecrets before it is printed; used for header
   * values and for the full request text.
   */
  private val hideSecrets = { v: String -> specification.runEnvironment.hideSecrets(v) }

  suspend fun handleRequest(request: RequestDeclaration): RunSuite {
    val session = RequestRunSession(terminal, request, runningText)
    val suiteBuilder = session.suiteBuilder
    
    // The session is registered before the pre-request handler and the execution run, so both
    // happen while it is current.
    RunTestSessionHolder.setCurrentSession(session)
    
    terminal.info("Request '${request.uniqueName}' ${request.requestInfo.requestMethod} ${request.requestInfo.requestURL}")
    
    // A pre-request ExecutionException is caught and recorded inside handlePreRequest, so the
    // request is still executed after a failed pre-request script.
    request.requestInfo.preRequestHandler?.let { handlePreRequest(it, request, suiteBuilder) }
    
    val listener = RequestExecutionListener(suiteBuilder, request, terminal)
    
    val requestContext = RequestContext(request.requestInfo.requestMethod, false, request.requestInfo.requestScheme)
    
    // handle request
    val (restClientRequest, response) = coroutineScope {
      // The scope is cancelled in finally, so coroutines started during execution do not outlive
      // this block on success, validation failure or any other error.
      val executionScope = childScope("Executing HTTP Request")
      try {
        handleRequest(request, listener, executionScope, requestContext)
      }
      catch (e: HttpRequestValidationException) {
        suiteBuilder.results.add(
          RunResult(
            request = request,
            name = "Request Validation",
            success = false,
            failReason = e.message,
            executionTimeInMs = 0L,
            details = null
          )
        )
        
        // stop execution
        terminal.danger("Failed to construct a request for ${request.file.name}${request.requestPosition}")
        // Returning null makes the elvis below return the suite built so far, skipping the
        // response, save and handler steps.
        return@coroutineScope null
      }
      catch (e: Throwable) {
        // Also catches the error rethrown by the second handleRequest; when the exception has no
        // message, its toString text is reported instead.
        listener.onErrorResponse(e.message ?: e.toString())
        return@coroutineScope null
      } finally {
        executionScope.cancel()
      }
    } ?: return suiteBuilder.build()
    
    // response
    val responseExecutionTimeInMs = response.executionTime ?: 0L
    // Recorded as success whatever the HTTP status is; a missing execution time is stored as 0 ms.
    val responseResult = RunResult(
      request = request,
      name = "Response",
      success = true,
      failReason = null,
      executionTimeInMs = responseExecutionTimeInMs,
      details = response.statusPresentation
    )
    suiteBuilder.results.add(responseResult)
    
    val verboseStyle = TextColors.gray
    
    // headers that were sent and response headers
    if (logLevel == LogLevel.HEADERS || logLevel == LogLevel.VERBOSE) {
      // With HEADERS only the response header block is printed; with VERBOSE the body and footer
      // follow.
      printRequestVerbose(restClientRequest, requestContext, verboseStyle)
      printResponseVerbose(response, verboseStyle)
    }
    
    // save response to file
    try {
      // startTs is a System.nanoTime value, so this gives milliseconds on the nanoTime base, not a
      // wall-clock time.
      val requestTime = TimeUnit.NANOSECONDS.toMillis(listener.startTs)
      val message = saveFile(restClientRequest, request, response, requestTime, applicationEnv)
      // saveFile returns null when nothing was saved, and then no "Response save" result is added.
      message?.let {
        suiteBuilder.results.add(
          RunResult(
            request = request,
            name = "Response save",
            success = true,
            failReason = null,
            executionTimeInMs = 0L,
            details = "Saved response to $it"
          )
        )
      }
    }
    catch (e: IOException) {
      // Only IOException is caught here; the run still goes on to the response handler.
      suiteBuilder.results.add(
        RunResult(
          request = request,
          name = "Response save",
          success = false,
          failReason = e.message,
          executionTimeInMs = 0L,
          details = null
        )
      )
      
      terminal.danger("Failed to save response for ${request.file.name}${request.requestPosition}")
    }
    
    // handle response
    handleResponse(request, response, suiteBuilder)
    
    return suiteBuilder.build()
  }
  
  private suspend fun handleResponse(
    request: RequestDeclaration,
    response: CommonClientResponse,
    suiteBuilder: RunSuite.Builder
  ) {
    val startTs = System.nanoTime()
    // Test output from the response handler is discarded; only runningText sees progress.
    val testOutputPrinter = NoopPrinter
    
    try {
      // When the request has no response handler, the safe call skips it and a successful
      // "Response Handler" result is still added.
      request.requestInfo.responseHandler?.handle(
        project = project,
        response = response,
        outputPrinter = testOutputPrinter,
        runningDisplay = RunningPrinter(runningText),
        needToSaveHistory = false
      )
      
      val runResult = RunResult(
        request = request,
        name = "Response Handler",
        success = true,
        failReason = null,
        executionTimeInMs = TimeoutUtil.getDurationMillis(startTs),
        details = null
      )
      
      suiteBuilder.results.add(runResult)
    }
    catch (e: ExecutionException) {
      val runResult = RunResult(
        request = request,
        name = "Response Handler",
        success = false,
        failReason = e.message,
        executionTimeInMs = TimeoutUtil.getDurationMillis(startTs),
        details = null
      )
      
      suiteBuilder.results.add(runResult)
      
      terminal.danger("Failed Response Handler for ${request.file.name}${request.requestPosition}")
      
      if (logLevel == LogLevel.VERBOSE) {
        terminal.danger(e.message)
      }
    }
  }
  
  private fun printRequestVerbose(
    request: CommonClientRequest,
    requestContext: RequestContext,
    verboseStyle: TextColors
  ) {
    terminal.println(verboseStyle("= request =>"))
    
    // HEADERS with a RestClientRequest prints only the header lines; VERBOSE, or any other request
    // type, prints the converter's full external form.
    if (logLevel == LogLevel.HEADERS
        && request is RestClientRequest) {
      // Checks the declared headers, not the sent ones, to tell whether the user wrote a Host
      // header.
      val hasHeaderHost = request.headers.any { entry -> entry.key.equals("host", true) }
      
      // Sent headers are preferred when present. For example, declared Accept and sent Accept,
      // Host, content-length print as "Accept" and "Content-Length" lines, with Host skipped
      // because it was not declared.
      val resultHeaders = request.actualSentHeaders.takeIf { it.isNotEmpty() } ?: request.headers
      
      val result = buildString {
        resultHeaders.forEachIndexed { index, header ->
          val key = header.key
          // a host header that was only added on sending is not shown
          if (!hasHeaderHost && key.equals("host", true)) return@forEachIndexed
          
          val keyText = if (key.equals("content-length", true)) "Content-Length" else key
          append(keyText)
          append(": ")
          append(hideSecrets(header.value))
          // Lines are separated by newlines, with none after the last entry.
          if (index != resultHeaders.lastIndex) {
            append("\n")
          }
        }
      }
      
      terminal.println(verboseStyle(result))
      terminal.println(" ")
    }
    else {
      // The context passed in is the one used for execution, and a missing support for it throws
      // IllegalStateException.
      val executionSupport = RequestExecutionSupport.forContext(requestContext)
                             ?: error("Cannot be here! Context must exist!")
      
      val result = executionSupport.requestConverter.toExternalForm(request, null)
      
      terminal.println(verboseStyle(hideSecrets(result)))
    }
  }
  
  private fun printResponseVerbose(response: CommonClientResponse, verboseStyle: TextColors) {
    terminal.println(verboseStyle("<= response ="))
    
    terminal.println(verboseStyle(response.presentationHeader))
    
    if (logLevel == LogLevel.VERBOSE) {
      terminal.println(" ")
      
      // Only text bodies are printed; empty, binary and stream bodies are replaced by a fixed
      // note.
      val body = when (val body = response.body) {
        is CommonClientResponseBody.Text -> body.content
        is CommonClientResponseBody.Empty -> "<Response body is empty>"
        is CommonClientResponseBody.Binary -> "<Binary response body is ignored. You can save it to file with '>>'>"
        is CommonClientResponseBody.TextStream -> "<Text stream body is ignored. You can handle it with response header '> {% %}'>"
      }
      
      terminal.println(verboseStyle(body))
      
      terminal.println(" ")
      
      terminal.println(verboseStyle(response.presentationFooter))
    }
    
    terminal.println(" ")
  }
  
  /**
   * Sets the listener's start time just before execution, so saveFile and the listener measure
   * from the same moment. An error held in the result is thrown to the caller; otherwise the
   * result value is returned.
   */
  suspend fun handleRequest(
    request: RequestDeclaration,
    listener: RequestExecutionListener,
    executionScope: CoroutineScope,
    requestContext: RequestContext
  ): RequestExecutionResult {
    val runContext = RunContext(
      project = project,
      requestInfo = request.requestInfo,
      responseListener = listener,
      proxyConnectionCallback = null,
      awsSigningCredentialsProvider = null,
      executionScope = executionScope
    )
    listener.startTs = System.nanoTime()
    val result = tryExecuteRequest(runContext, requestContext)
    result.unwrapError()?.let {
      throw it
    }
    // The double-bang operator throws if the result holds neither an error nor a value.
    return result.unwrap()!!
  }
  
  /**
   * Records the pre-request handler's outcome and duration in the same way handleResponse does.
   * Only ExecutionException is caught, and the error message is printed only at VERBOSE.
   */
  private suspend fun handlePreRequest(
    preRequestHandler: HttpClientPreRequestHandler,
    request: RequestDeclaration,
    suiteBuilder: RunSuite.Builder
  ) {
    val startTs = System.nanoTime()
    
    try {
      preRequestHandler.handle(RunningPrinter(runningText), request.requestInfo)
      
      val runResult = RunResult(
        request = request,
        name = "Pre-request Handler",
        success = true,
        failReason = null,
        executionTimeInMs = TimeoutUtil.getDurationMillis(startTs),
        details = null
      )
      
      suiteBuilder.results.add(runResult)
    }
    catch (e: ExecutionException) {
      val runResult = RunResult(
        request = request,
        name = "Pre-request Handler",
        success = false,
        failReason = e.message,
        executionTimeInMs = TimeoutUtil.getDurationMillis(startTs),
        details = null
      )
      
      suiteBuilder.results.add(runResult)
      
      terminal.danger("Failed Pre-request Handler for ${request.file.name}${request.requestPosition}")
      
      if (logLevel == LogLevel.VERBOSE) {
        terminal.danger(e.message)
      }
    }
  }
}
