// Stand-in for the platform's progress manager: the process runs on the calling thread.
package com.intellij.openapi.progress

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

class ProgressManager {
  fun executeProcessUnderProgress(process: Runnable, progress: ProgressIndicator?) = process.run()

  companion object {
    fun getInstance() = ProgressManager()
  }
}
