// Stand-in for the platform's virtual files: a file of the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val path: Path) {
  val name: String get() = path.fileName.toString()
  val extension: String get() = name.substringAfterLast('.', "")

  fun toNioPath(): Path = path

  fun readText() = String(Files.readAllBytes(path))
}

object LocalFileSystem {
  fun findFileByNioFile(path: Path): VirtualFile? = if (Files.exists(path)) VirtualFile(path) else null
}
