// Stand-in for the platform's extension points.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionsArea {
  val extensions = HashMap<String, MutableList<Any>>()
}

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * An unregistered name gives an empty list here; the platform throws.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = ApplicationManager.getApplication().extensionArea.extensions[name].orEmpty() as List<T>
}
