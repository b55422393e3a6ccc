/*
 * Runs HTTP requests from the command line. For each request the base executor passes in, it
 * expands the request into one or more runs, sends each to a RequestHandler and appends the
 * returned RunSuite to results. A shared AtomicInteger numbers the runs and drives the progress
 * animation. A RUN block that fails to start is recorded as a failed one-result suite and printed.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.animation.Animation
import com.github.ajalt.mordant.terminal.Terminal
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.httpClient.http.request.HttpRequestNameSupport
import com.intellij.httpClient.http.request.environment.HttpExecutionBlockWithSubstitutor
import com.intellij.httpClient.http.request.environment.getRunRequestInfos
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.httpClient.http.request.psi.HttpRunBlock
import com.intellij.httpClient.http.request.run.HttpRequestExecutor
import com.intellij.httpClient.http.request.substitution.HttpRequestVariableRootSubstitutor
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import java.util.concurrent.atomic.AtomicInteger

class HttpRequestCliExecutor(
  project: Project,
  executionBlocks: List<HttpExecutionBlockWithSubstitutor>,
  private val progress: Animation<Progress>,
  private val terminal: Terminal,
  specification: RunSpecification,
  applicationEnv: CoreApplicationEnvironment,
) : HttpRequestExecutor(executionBlocks) {

  /**
   * The callback reads requestCounter when it is called, not when the handler is built, so
   * progress shows the current count with the text the handler supplies.
   */
  private val requestHandler: RequestHandler = RequestHandler(project, terminal, specification, applicationEnv)  {
    progress.update(Progress(requestCounter.get(), it))
  }

  val results = mutableListOf<RunSuite>()

  /**
   * Incremented once per run, so it is both the next run's index and the number of runs handed to
   * the handler.
   */
  private val requestCounter = AtomicInteger(0)

  val requestNumber: Int get() = requestCounter.get()

  override suspend fun executeRequest(request: HttpRequest, substitutor: HttpRequestVariableRootSubstitutor) {
    val psiFile = request.containingFile
    val virtualFile = psiFile.virtualFile

    val pointer = StrongSmartPointer(request, virtualFile)
    // Requests outside an HttpRequestBlock are skipped: no result is added and the counter stays
    // unchanged.
    val block = PsiTreeUtil.getParentOfType(request, HttpRequestBlock::class.java)
                ?: return

    val runRequestInfos = getRunRequestInfos(request, pointer, substitutor)
    val sameRequestMultipleRuns = runRequestInfos.size > 1
    val baseRequestName = HttpRequestNameSupport.getUniqueName(request)

    for ((iterationNo, runRequestInfo) in runRequestInfos.withIndex()) {
      // Only repeated runs get a suffix, numbered from 1: three runs of "login" become
      // login_iteration_1 to login_iteration_3.
      val requestName = when {
        sameRequestMultipleRuns -> "${baseRequestName}_iteration_${iterationNo + 1}"
        else -> baseRequestName
      }

      val requestData = RequestDeclaration(
        psiFile,
        block,
        runRequestInfo,
        requestCounter.andIncrement,
        requestName
      )

      val requestResult = requestHandler.handleRequest(requestData)

      results.add(requestResult)

      // Read after the increment, so progress shows the number of finished runs and the status
      // text is cleared.
      progress.update(Progress(requestNumber, ""))
    }
  }

  override suspend fun onRunError(block: HttpRunBlock, e: Throwable) {
    val runName = block.requestName?.text
      ?: block.includeFilePath?.text
      ?: HttpRequestNameSupport.getUniqueName(block)
    val uniqueName = HttpRequestNameSupport.getUniqueName(block)

    val result = RunResult(uniqueName,
                          block.containingFile,
                          runName,
                          false,
                          e.message)

    val suite = RunSuite.Builder().apply {
      name = runName

      // Inside apply, this adds to the builder's own results rather than the executor's list; the
      // built suite is added to the executor's list below.
      results.add(result)
    }

    terminal.danger("Failed to start RUN $runName: ${e.message}")

    results.add(suite.build())
  }
}
