package com.intellij.httpClient.executor.util

/**
 * Turns a Result into a nullable value or a nullable error.
 */
fun <T> Result<T>.unwrap(): T? = getOrNull()

fun Result<*>.unwrapError(): Throwable? = exceptionOrNull()
