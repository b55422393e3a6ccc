// Stand-in for the platform's string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  fun shortenPathWithEllipsis(text: String, maxLength: Int, useEllipsisSymbol: Boolean): String {
    if (text.length <= maxLength) return text
    val ellipsis = if (useEllipsisSymbol) "…" else "..."
    val keep = maxLength - ellipsis.length
    return text.take(keep - keep / 2) + ellipsis + text.takeLast(keep / 2)
  }
}
