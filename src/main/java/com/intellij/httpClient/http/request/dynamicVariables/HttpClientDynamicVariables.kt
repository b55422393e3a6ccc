package com.intellij.httpClient.http.request.dynamicVariables

import com.intellij.openapi.extensions.ExtensionPointName

object HttpClientDynamicVariables {
  val EP_NAME = ExtensionPointName<DynamicVariablesProvider>("com.intellij.httpClient.dynamicVariables")

  interface DynamicVariablesProvider {
    /** The value of `{{$name}}`, fresh at each call, or null when this provider has no such variable. */
    fun getValue(name: String): String?
  }
}
