package com.intellij.httpClient.http.request.substitution

import com.intellij.httpClient.cli.HttpRequestCliEnvironment
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.dynamicVariables.HttpClientDynamicVariables
import com.intellij.httpClient.http.request.variables.HttpClientFileVariableStorage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Looks a name up in the iteration's values, then `client.global`, then the environment; `$name` is dynamic. */
class HttpRequestVariableRootSubstitutor(
  override val environment: HttpRequestCliEnvironment,
  private val project: Project,
  private val values: Map<String, String> = emptyMap(),
) : HttpRequestVariableSubstitutor {
  fun withValues(values: Map<String, String>) = HttpRequestVariableRootSubstitutor(environment, project, values)

  override fun getValue(name: String): String? = values[name] ?: when {
    name.startsWith("$") -> HttpClientDynamicVariables.EP_NAME.extensionList.firstNotNullOfOrNull { it.getValue(name.drop(1)) }
    else -> project.getService(HttpClientFileVariableStorage::class.java).get(name) ?: environment.getValue(name)
  }
}

fun createRootSubstitutor(project: Project, environment: HttpRequestCliEnvironment, file: PsiFile) =
  HttpRequestVariableRootSubstitutor(environment, project)
