/*
 * Element types built by the parser; each passes its non-null parts to PsiElement as children.
 */
package com.intellij.httpClient.http.request.psi

import com.intellij.psi.PsiElement
import java.nio.file.Files

abstract class HttpClientExecutionBlock(text: String, children: List<PsiElement>) : PsiElement(text, children)

class HttpRequestBlock(text: String, val name: String?, val preRequestScript: HttpRequestScript?, val request: HttpRequest) :
  HttpClientExecutionBlock(text, listOfNotNull(preRequestScript, request))

class HttpRequest(
  text: String,
  val method: String,
  val url: String,
  val headers: List<Pair<String, String>>,
  val body: String?,
  val outputFilePath: String?,
  val responseHandler: HttpRequestScript?,
) : PsiElement(text, listOfNotNull(responseHandler))

class HttpRunBlock(text: String, val requestName: PsiElement?, val includeFilePath: PsiElement?) :
  HttpClientExecutionBlock(text, listOfNotNull(requestName, includeFilePath))

/** A `{% ... %}` script, or the path of a script file relative to the request file. */
class HttpRequestScript(text: String, private val inline: Boolean) : PsiElement(text) {
  /**
   * An inline script is its own text; otherwise the text is a path, resolved beside the request
   * file and read as the source, so a missing file makes reading throw.
   */
  fun source(): String = if (inline) text else Files.readString(containingFile.virtualFile.toNioPath().resolveSibling(text))
}
