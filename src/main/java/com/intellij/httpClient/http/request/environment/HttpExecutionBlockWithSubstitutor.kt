/*
 * Expands one parsed request into the runs the executor performs, each paired with a substitutor
 * that fixes the values of multi-valued environment variables. getRunRequestInfos collects the
 * variable names used in the request text and keeps those with more than one value in the run
 * environment. It builds the cartesian product of their values, and for each combination it
 * resolves the URL and attaches the block's pre-request handler and response handler under the
 * request's unique name.
 */
package com.intellij.httpClient.http.request.environment

import com.intellij.httpClient.http.request.HttpRequestNameSupport
import com.intellij.httpClient.http.request.VARIABLE
import com.intellij.httpClient.http.request.psi.HttpClientExecutionBlock
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.httpClient.http.request.run.HttpClientResponseHandler
import com.intellij.httpClient.http.request.run.preScript.HttpClientPreRequestHandler
import com.intellij.httpClient.http.request.substitution.HttpRequestVariableRootSubstitutor
import com.intellij.psi.SmartPsiElementPointer

data class HttpExecutionBlockWithSubstitutor(val block: HttpClientExecutionBlock, val substitutor: HttpRequestVariableRootSubstitutor)

class RunRequestInfo(
  val requestPointer: SmartPsiElementPointer<HttpRequest>,
  val substitutor: HttpRequestVariableRootSubstitutor,
  val requestMethod: String,
  val requestURL: String,
  val requestScheme: String?,
  val preRequestHandler: HttpClientPreRequestHandler?,
  val responseHandler: HttpClientResponseHandler?,
)

/** One run per combination of the values of the variables that the request uses and that have several values. */
fun getRunRequestInfos(request: HttpRequest,
                       pointer: SmartPsiElementPointer<HttpRequest>,
                       substitutor: HttpRequestVariableRootSubstitutor): List<RunRequestInfo> {
  val variables = substitutor.environment.runEnvironment.publicVariablesAsStrings
  /**
   * distinct keeps one entry per name, so a variable used twice still varies only once; names with
   * no value or a single value are left to normal substitution.
   */
  val iterated = VARIABLE.findAll(request.text).map { it.groupValues[1] }.distinct().filter { variables[it].orEmpty().size > 1 }
  /**
   * Starts from one empty map, and each iterated name multiplies the list: id=[1,2,3] and
   * env=[a,b] give six maps; with no iterated names there is exactly one run.
   */
  val combinations = iterated.fold(listOf(emptyMap<String, String>())) { result, name ->
    result.flatMap { values -> variables.getValue(name).map { values + (name to it) } }
  }
  val name = HttpRequestNameSupport.getUniqueName(request)
  val block = request.parent as HttpRequestBlock
  return combinations.map { values ->
    val iterationSubstitutor = substitutor.withValues(values)
    val url = iterationSubstitutor.substitute(request.url)
    // The scheme is the text before "://", or null when the URL has none.
    RunRequestInfo(pointer, iterationSubstitutor, request.method, url, url.substringBefore("://", "").ifEmpty { null },
                   block.preRequestScript?.let { HttpClientPreRequestHandler(it, name) },
                   request.responseHandler?.let { HttpClientResponseHandler(it, name) })
  }
}
