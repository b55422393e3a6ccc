// Stand-in for the platform's PSI: a tree of elements over a parsed file.
package com.intellij.psi

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PsiElement(val text: String, val children: List<PsiElement> = emptyList()) {
  var parent: PsiElement? = null

  init {
    children.forEach { it.parent = this }
  }

  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
}

open class PsiFile(val virtualFile: VirtualFile, override val project: Project, children: List<PsiElement> = emptyList()) :
  PsiElement(virtualFile.readText(), children) {
  val name: String get() = virtualFile.name
  override val containingFile: PsiFile get() = this
}

interface SmartPsiElementPointer<T : PsiElement> {
  fun dereference(): T?
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? {
    val application = ApplicationManager.getApplication()
    val definition = application.fileTypes[file.extension]?.let { application.parserDefinitions[it.language] }
    // Each call builds a new file, unlike the platform, which returns the same cached PsiFile for
    // a file.
    return definition?.createFile(file, project) ?: PsiFile(file, project)
  }

  companion object {
    fun getInstance(project: Project) = PsiManager(project)
  }
}
