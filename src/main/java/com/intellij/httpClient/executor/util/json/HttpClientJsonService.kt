package com.intellij.httpClient.executor.util.json

interface HttpClientJsonService {
  /** Parses JSON text into maps, lists and plain values. */
  fun parse(text: String): Any?

  fun toJson(value: Any?): String
}
