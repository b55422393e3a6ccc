package com.intellij.httpClient.http.request.variables

/** The variables of `client.global`, kept for the whole run. */
interface HttpClientFileVariableStorage {
  fun get(name: String): String?

  fun set(name: String, value: String)
}
