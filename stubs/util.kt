// Stand-in for the platform's disposal tree and small utilities.
package com.intellij.openapi.util

fun interface Disposable {
  fun dispose()
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

@RequiresOptIn
annotation class IntellijInternalApi

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun newDisposable(): Disposable = Disposable {}

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  /**
   * A child disposed alone is disposed again with its parent, unlike the platform.
   */
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}
