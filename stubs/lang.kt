// Stand-in for the platform's languages and parser definitions.
package com.intellij.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

open class Language(val id: String)

interface ParserDefinition {
  fun createFile(file: VirtualFile, project: Project): PsiFile
}
