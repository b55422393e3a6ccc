// Stand-in for the platform's timing utility.
package com.intellij.util

object TimeoutUtil {
  fun getDurationMillis(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000
}
