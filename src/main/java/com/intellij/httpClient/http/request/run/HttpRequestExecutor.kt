/*
 * Runs the blocks of a request file in order and supplies what requests and their scripts need
 * while running. HttpRequestExecutor walks the blocks and sends each request through the
 * subclass's executeRequest. It resolves each run block to requests from the same file or an
 * included file, passes resolution errors to onRunError and goes on. Response handlers run their
 * scripts through the JavaScript engine of an application service, and HttpRequestSaveFileUtil
 * creates output files without overwriting existing ones.
 */
package com.intellij.httpClient.http.request.run

import com.intellij.httpClient.cli.JavaScriptEngine
import com.intellij.httpClient.cli.ProxySettings
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.http.request.HttpRequestPsiFile
import com.intellij.httpClient.http.request.HttpRequestPsiUtils
import com.intellij.httpClient.http.request.environment.HttpExecutionBlockWithSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.httpClient.http.request.psi.HttpRequestScript
import com.intellij.httpClient.http.request.psi.HttpRunBlock
import com.intellij.httpClient.http.request.run.console.HttpClientOutputPrinter
import com.intellij.httpClient.http.request.substitution.HttpRequestVariableRootSubstitutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date

abstract class HttpRequestExecutor(private val executionBlocks: List<HttpExecutionBlockWithSubstitutor>) {
  abstract suspend fun executeRequest(request: HttpRequest, substitutor: HttpRequestVariableRootSubstitutor)

  abstract suspend fun onRunError(block: HttpRunBlock, e: Throwable)

  /** Runs the blocks in order; a RUN block runs the named request of its file, or every request of the included file. */
  suspend fun start() {
    // Each block runs with the substitutor it was paired with; requests reached through a run
    // block use the run block's substitutor, not one of their own.
    for ((block, substitutor) in executionBlocks) {
      when (block) {
        is HttpRequestBlock -> executeRequest(block.request, substitutor)
        is HttpRunBlock -> runCatching { requestsOf(block) }.fold(
          { requests -> requests.forEach { executeRequest(it, substitutor) } },
          { onRunError(block, it) })
      }
    }
  }

  private fun requestsOf(block: HttpRunBlock): List<HttpRequest> {
    val file = block.containingFile
    val name = block.requestName?.text
    if (name != null) {
      // Names are compared only with the `@name` of request blocks, and the first match wins when
      // names repeat; a block without a name never matches.
      val request = requestBlocks(file as HttpRequestPsiFile).firstOrNull { it.name == name }
                    ?: throw IllegalArgumentException("no request named '$name' in ${file.name}")
      return listOf(request.request)
    }
    // Without a request name, the block must carry an include path, resolved beside the current
    // file; `./other.http` next to requests.http gives other.http in the same folder.
    val path = file.virtualFile.toNioPath().resolveSibling(block.includeFilePath!!.text).normalize()
    val included = LocalFileSystem.findFileByNioFile(path)?.let { PsiManager.getInstance(block.project).findFile(it) }
    // Reports a path with no file the same way as a file whose PSI is not an HTTP Requests file.
    if (included !is HttpRequestPsiFile) throw IllegalArgumentException("no HTTP Requests file '$path'")
    // Runs every request block of the included file in file order; run blocks inside it are
    // skipped, so includes do not nest.
    return requestBlocks(included).map { it.request }
  }

  private fun requestBlocks(file: HttpRequestPsiFile) = HttpRequestPsiUtils.getExecutionBlocks(file).filterIsInstance<HttpRequestBlock>()
}

interface HttpClientSettings

interface HttpRequestExecutionHelperService {
  val proxySettings: ProxySettings?
  val jsEngine: JavaScriptEngine
}

/**
 * Looks the engine up at each call, so the service must be registered before any script runs.
 */
fun jsEngine() = ApplicationManager.getApplication().getService(HttpRequestExecutionHelperService::class.java).jsEngine

class HttpRequestValidationException(message: String) : Exception(message)

class HttpClientResponseHandler(private val script: HttpRequestScript, private val name: String) {
  fun handle(project: Project, response: CommonClientResponse, outputPrinter: HttpClientOutputPrinter,
             runningDisplay: HttpClientOutputPrinter, needToSaveHistory: Boolean) =
    jsEngine().execute(script, name, outputPrinter, runningDisplay, response)
}

abstract class RestClientResponseErrorHandlerListener {
  open fun onSetCookies(cookies: MutableCollection<out RestClientRequest.Biscuit>) {}

  abstract fun onErrorResponse(response: String)
}

class SavedFile(private val file: VirtualFile) {
  fun virtualFile() = file

  fun fileName() = file.toNioPath().toString()
}

object HttpRequestSaveFileUtil {
  /**
   * Formats in the JVM's default time zone; the pattern has no colons, so the result can be used
   * in a file name.
   */
  fun convertTimeToFileName(timeMs: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HHmmss").format(Date(timeMs))

  /** Creates the output file beside the request file; an existing file is kept and a free name taken. */
  fun createUniqueFile(request: CommonClientRequest, requestFilePath: Path, statusPresentation: String, timeFileName: String,
                       body: CommonClientResponseBody, suffix: String, findFile: (Path) -> VirtualFile?): SavedFile {
    // outputFilePath is required here; it is resolved against the request file's folder and then
    // normalized, so `out/../a.json` becomes `a.json` beside that file.
    val target = requestFilePath.resolveSibling(request.outputFilePath!!).normalize()
    // For out/a.json the stem is "a" and the extension is ".json"; a name without a dot gives the
    // whole name as the stem and an empty extension.
    val stem = target.fileName.toString().substringBeforeLast('.')
    val extension = target.fileName.toString().removePrefix(stem)
    // Tries the target itself, then stem-1, stem-2 and so on, with the suffix before the
    // extension; if out/a.json exists and the suffix is empty, the result is out/a-1.json.
    val path = generateSequence(0) { it + 1 }
      .map { if (it == 0) target else target.resolveSibling("$stem-$it$suffix$extension") }
      .first { !Files.exists(it) }
    // Creates missing parent folders first; findFile must then find the new file, or the `!!`
    // throws.
    Files.createDirectories(path.parent)
    Files.createFile(path)
    return SavedFile(findFile(path)!!)
  }
}
