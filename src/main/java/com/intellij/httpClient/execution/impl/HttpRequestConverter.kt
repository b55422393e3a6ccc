/*
 * Turns a request's PSI, reached through a smart pointer, into a RestClientRequest with variables
 * resolved by the given substitutor, and renders a RestClientRequest back to its text form. Before
 * execution, the same request object gets its SSL setup finalized.
 */
package com.intellij.httpClient.execution.impl

import com.intellij.httpClient.execution.HttpClientExecutorBundle
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.ssl.SslConfiguration
import com.intellij.httpClient.http.request.HttpRequestPsiConverter
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.SmartPsiElementPointer

open class HttpRequestConverter : RequestConverter<RestClientRequest>() {

  override fun toExternalFormInner(request: RestClientRequest, fileName: String?): String {
    return HttpRequestPsiConverter.toPsiHttpRequest(request, fileName)
  }

  override fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>,
                                  substitutor: HttpRequestVariableSubstitutor): RestClientRequest {
    val requestPsi = requestPsiPointer.dereference()
    // A null result means the pointed-to element no longer exists; the warning is logged and a
    // validation exception is thrown so this request is skipped.
    if (requestPsi == null) {
      Logger.getInstance(RequestExecutionSupport::class.java).warn("Unable to dereference PSI pointer, request will be skipped")
      throw HttpRequestValidationException(HttpClientExecutorBundle.message("rest.client.request.cannot.dereference.psi"))
    }
    return HttpRequestPsiConverter.toRestClientRequest(requestPsi, substitutor)
  }

  /**
   * Mutates and returns the same instance: only a NotYetConfigured SSL setting is replaced by its
   * configured form, and any other setting is kept unchanged.
   */
  override suspend fun prepareRequestForExecution(request: RestClientRequest): RestClientRequest {
    request.sslConfiguration.let {
      when (it) {
        is SslConfiguration.NotYetConfigured -> request.sslConfiguration = it.toConfigured()
        else -> {}
      }
    }

    return request
  }

  override fun getRequestType(): Class<RestClientRequest> {
    return RestClientRequest::class.java
  }
}
