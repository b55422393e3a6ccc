// Stand-in for the platform's application layer: services, extensions and inline read actions.
package com.intellij.openapi.application

import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ThrowableComputable

open class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, service: T) {
    services[serviceClass] = service
  }

  fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services[serviceClass])
}

class Application : ComponentManager() {
  val extensionArea = ExtensionsArea()
  val fileTypes = HashMap<String, LanguageFileType>()
  val parserDefinitions = HashMap<Language, ParserDefinition>()
}

object ApplicationManager {
  private var application: Application? = null

  /**
   * Throws NullPointerException when no application is set, whereas the platform's
   * ApplicationManager.getApplication() returns null.
   */
  fun getApplication(): Application = application!!

  fun setApplication(application: Application, parent: Disposable) {
    this.application = application
    Disposer.register(parent) { if (this.application === application) this.application = null }
  }
}

interface ReadConstraint
interface ReadAndWriteScope
interface ReadResult<X>

interface ReadWriteActionSupport {
  fun smartModeConstraint(project: Project): ReadConstraint
  fun committedDocumentsConstraint(project: Project): ReadConstraint
  fun <X, E : Throwable> computeCancellable(action: ThrowableComputable<X, E>): X
  suspend fun <X> executeReadAction(constraints: List<ReadConstraint>, undispatched: Boolean, blocking: Boolean, action: () -> X): X
  suspend fun <X> executeReadAndWriteAction(constraints: Array<out ReadConstraint>, action: ReadAndWriteScope.() -> ReadResult<X>): X
}

suspend fun <T> readAction(action: () -> T): T =
  ApplicationManager.getApplication().getService(ReadWriteActionSupport::class.java).executeReadAction(emptyList(), false, false, action)
