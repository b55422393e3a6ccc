package com.intellij.httpClient.http.request

import com.intellij.httpClient.cli.HttpRequestCliEnvironment
import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.http.request.psi.HttpClientExecutionBlock
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.httpClient.http.request.psi.HttpRunBlock
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import java.net.URI

object HttpRequestLanguage : Language("HTTP Request")

object HttpRequestFileType : LanguageFileType(HttpRequestLanguage) {
  val extensions = listOf("http", "rest")
}

class HttpRequestPsiFile(file: VirtualFile, project: Project, blocks: List<HttpClientExecutionBlock>) : PsiFile(file, project, blocks)

class HttpClientCoroutinesService(val coroutineScope: CoroutineScope)

object HttpRequestPsiUtils {
  fun getExecutionBlocks(file: HttpRequestPsiFile) = file.children.filterIsInstance<HttpClientExecutionBlock>()
}

object HttpRequestNameSupport {
  /** The `@name` of the request, else its position in the file. */
  fun getUniqueName(element: PsiElement): String {
    val block = element as? HttpClientExecutionBlock ?: element.parent as HttpClientExecutionBlock
    return (block as? HttpRequestBlock)?.name ?: getPosition(block)
  }

  fun getPosition(block: HttpClientExecutionBlock) = "#${block.containingFile.children.indexOf(block) + 1}"
}

val VARIABLE = Regex("""\{\{\s*(\$?[\w.\-]+)\s*}}""")

interface HttpRequestVariableSubstitutor {
  val environment: HttpRequestCliEnvironment

  fun getValue(name: String): String?

  /** An unknown variable stays as it was written. */
  fun substitute(text: String) = VARIABLE.replace(text) { getValue(it.groupValues[1]) ?: it.value }
}

object HttpRequestPsiConverter {
  fun toRestClientRequest(request: HttpRequest, substitutor: HttpRequestVariableSubstitutor): RestClientRequest {
    val url = substitutor.substitute(request.url)
    val uri = runCatching { URI(url) }.getOrNull()
    if (uri?.scheme == null || uri.host == null) throw HttpRequestValidationException("Invalid URL: $url")
    return RestClientRequest(
      request.method,
      url,
      request.headers.map { java.util.Map.entry(substitutor.substitute(it.first), substitutor.substitute(it.second)) },
      request.body?.let(substitutor::substitute),
      request.outputFilePath,
      substitutor.environment.sslConfiguration,
    )
  }

  fun toPsiHttpRequest(request: RestClientRequest, fileName: String?) = buildString {
    append("${request.method} ${request.url}\n")
    request.headers.forEach { append("${it.key}: ${it.value}\n") }
    request.body?.let { append("\n$it\n") }
  }
}
