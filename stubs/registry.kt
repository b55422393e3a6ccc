// Stand-in for the platform's registry of settings: the CLI keeps no settings there.
package com.intellij.openapi.util.registry

object Registry {
  fun markAsLoaded() {}
}
