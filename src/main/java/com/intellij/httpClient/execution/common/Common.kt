/*
 * Defines the protocol-independent execution contract. A RequestExecutionSupport is found through
 * the extension point by asking each registered support whether it handles a RequestContext. Its
 * RequestConverter turns the request PSI and the variable substitutor into a typed request and may
 * then prepare it. execute sends that request and returns a CommonClientResponse. Responses carry
 * a body variant, presentation strings for output and, where known, the status and headers.
 */
package com.intellij.httpClient.execution.common

import com.intellij.httpClient.execution.impl.RequestExecutionResult
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.environment.RunRequestInfo
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.RestClientResponseErrorHandlerListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

interface CommonClientRequest {
  val outputFilePath: String?
}

class CommonClientResponse(
  val body: CommonClientResponseBody,
  val statusPresentation: String,
  val presentationHeader: String,
  val presentationFooter: String,
  val executionTime: Long?,
  val status: Int = 0,
  val headers: List<Map.Entry<String, String>> = emptyList(),
)

sealed class CommonClientResponseBody {
  class Text(val content: String) : CommonClientResponseBody()
  object Empty : CommonClientResponseBody()
  class Binary(val contentDescriptor: ContentDescriptor) : CommonClientResponseBody() {
    /**
     * The content is a Deferred, so a consumer awaits it before reading the file.
     */
    class ContentDescriptor(val content: Deferred<Content>)
    class Content(val fileWithContent: VirtualFile)
  }
  class TextStream(val messages: List<String>) : CommonClientResponseBody()
}

data class RequestContext(val method: String, val isInternal: Boolean, val scheme: String?)

class RunContext(
  val project: Project,
  val requestInfo: RunRequestInfo,
  val responseListener: RestClientResponseErrorHandlerListener,
  val proxyConnectionCallback: Any?,
  val awsSigningCredentialsProvider: Any?,
  val executionScope: CoroutineScope,
)

abstract class RequestConverter<T : CommonClientRequest> {
  abstract fun toExternalFormInner(request: T, fileName: String?): String
  abstract fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>, substitutor: HttpRequestVariableSubstitutor): T
  open suspend fun prepareRequestForExecution(request: T): T = request
  abstract fun getRequestType(): Class<T>

  /**
   * Casts to the converter's own request type first, so passing a request of another kind throws
   * ClassCastException.
   */
  fun toExternalForm(request: CommonClientRequest, fileName: String?) = toExternalFormInner(getRequestType().cast(request), fileName)
}

abstract class RequestExecutionSupport<T : CommonClientRequest> {
  abstract val requestConverter: RequestConverter<T>
  abstract fun supportsContext(context: RequestContext): Boolean
  abstract suspend fun execute(request: T, runContext: RunContext): CommonClientResponse

  /**
   * Converts, prepares and sends, in that order. It pairs the prepared request with the response,
   * so callers see the request as it was sent.
   */
  suspend fun execute(runContext: RunContext): RequestExecutionResult {
    val info = runContext.requestInfo
    val request = requestConverter.prepareRequestForExecution(requestConverter.psiToCommonRequest(info.requestPointer, info.substitutor))
    return RequestExecutionResult(request, execute(request, runContext))
  }

  companion object {
    val EP_NAME = ExtensionPointName<RequestExecutionSupport<*>>("com.intellij.httpClient.requestExecutionSupport")

    /**
     * The first registered extension that accepts the context wins, so registration order decides
     * between overlapping supports. The result is null when none accepts it.
     */
    fun forContext(context: RequestContext) = EP_NAME.extensionList.firstOrNull { it.supportsContext(context) }
  }
}
