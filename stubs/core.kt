// Stand-in for the platform's core environment: a small working replacement, not the platform itself.
package com.intellij.core

import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposable
import com.intellij.openapi.vfs.LocalFileSystem

/**
 * The unitTestMode argument is ignored in this stub, unlike the platform, where it switches the
 * application into unit-test mode.
 */
class CoreApplicationEnvironment(parentDisposable: Disposable, unitTestMode: Boolean) {
  val application = Application()
  val localFileSystem = LocalFileSystem

  init {
    ApplicationManager.setApplication(application, parentDisposable)
  }

  fun registerFileType(fileType: LanguageFileType, extensions: String) {
    extensions.split(";").forEach { application.fileTypes[it] = fileType }
  }

  fun registerParserDefinition(language: Language, definition: ParserDefinition) {
    application.parserDefinitions[language] = definition
  }

  fun <T : Any> registerApplicationService(serviceClass: Class<T>, service: T) = application.registerService(serviceClass, service)

  fun <T : Any> addExtension(name: ExtensionPointName<T>, extension: T) {
    application.extensionArea.extensions.getValue(name.name).add(extension)
  }

  companion object {
    /**
     * The aClass argument is ignored in this stub, and the point is only an empty list under its
     * name; the platform records the extension class.
     */
    fun <T : Any> registerExtensionPoint(area: ExtensionsArea, name: ExtensionPointName<T>, aClass: Class<out T>) {
      area.extensions[name.name] = mutableListOf()
    }
  }
}

class CoreProjectEnvironment(parentDisposable: Disposable, applicationEnvironment: CoreApplicationEnvironment) {
  val project = Project()
}
