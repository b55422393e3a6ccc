// Stand-in for the platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
  fun warn(message: String) = logger.warning(message)

  companion object {
    fun getInstance(aClass: Class<*>) = Logger(java.util.logging.Logger.getLogger(aClass.name))
  }
}
