/*
 * Reuses the plain HTTP support for GRAPHQL requests and changes only the conversion step. The
 * request body is rewritten into a JSON POST of the form {query, variables} before it is sent.
 */
package com.intellij.httpClient.executor.graphql

import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.impl.HttpRequestConverter
import com.intellij.httpClient.execution.impl.HttpRequestRunSupport
import com.intellij.httpClient.executor.util.json.HttpClientJsonService
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.psi.SmartPsiElementPointer

/** Sends a GRAPHQL request as a JSON POST through the HTTP support. */
class GraphQLClientRequestExecutionSupport : HttpRequestRunSupport() {
  override val requestConverter: RequestConverter<RestClientRequest> = object : HttpRequestConverter() {
    override fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>,
                                    substitutor: HttpRequestVariableSubstitutor): RestClientRequest {
      val request = super.psiToCommonRequest(requestPsiPointer, substitutor)
      // The pointer must resolve to an element, since the JSON service comes from that element's
      // project.
      val json = requestPsiPointer.dereference()!!.project.getService(HttpClientJsonService::class.java)
      // The query, then optionally a blank line and a JSON object of variables.
      val parts = request.body.orEmpty().split(Regex("\\r?\\n\\s*\\r?\\n"), 2)
      request.method = "POST"
      // Every Content-Type header, in any case, is dropped, so exactly one application/json header
      // remains.
      request.headers = request.headers.filterNot { it.key.equals("Content-Type", true) } + java.util.Map.entry("Content-Type", "application/json")
      request.body = json.toJson(mapOf("query" to parts[0], "variables" to parts.getOrNull(1)?.let(json::parse)))
      return request
    }
  }

  /**
   * HttpRequestRunSupport declines GRAPHQL, so forContext picks this support for it.
   */
  override fun supportsContext(context: RequestContext) = context.method == "GRAPHQL"
}
