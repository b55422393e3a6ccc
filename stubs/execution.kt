// Stand-in for the platform's execution exception.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
