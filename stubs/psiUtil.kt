// Stand-in for the platform's PSI tree utilities.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(aClass).firstOrNull()
}
