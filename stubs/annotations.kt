// Stand-in for the annotation the Kotlin standard library's old annotations jar lacks.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}
