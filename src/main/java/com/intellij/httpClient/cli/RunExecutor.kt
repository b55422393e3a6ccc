package com.intellij.httpClient.cli

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.http.request.run.HttpRequestSaveFileUtil
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the name of the file the response was saved to, or null when the request has no output
 * file path.
 */
internal suspend fun saveFile(
  restRequest: CommonClientRequest,
  request: RequestDeclaration,
  response: CommonClientResponse,
  startTs: Long,
  applicationEnv: CoreApplicationEnvironment,
): String? {
  if (restRequest.outputFilePath == null) {
    return null
  }
  val requestFilePath = request.file.virtualFile.toNioPath()
  val statusPresentation = response.statusPresentation
  val timeFileName = HttpRequestSaveFileUtil.convertTimeToFileName(startTs)
  val body = response.body
  val localFileSystem = applicationEnv.localFileSystem
  val uniqueFileName = HttpRequestSaveFileUtil.createUniqueFile(
    restRequest,
    requestFilePath,
    statusPresentation,
    timeFileName,
    body,
    "",
  ) { nioFile -> localFileSystem.findFileByNioFile(nioFile) }

  when (body) {
    is CommonClientResponseBody.Binary -> {
      val content = body.contentDescriptor.content.await()
      val pathToResultFile = content.fileWithContent.toNioPath()
      withContext(Dispatchers.IO) {
        // Moves the downloaded temp file rather than copying it; the temp folder may be on another
        // file store, so the move is not required to be atomic.
        Files.move(
          pathToResultFile,
          uniqueFileName.virtualFile().toNioPath(),
          StandardCopyOption.REPLACE_EXISTING
        )
      }
      return uniqueFileName.fileName()
    }
    is CommonClientResponseBody.Text -> {
      withContext(Dispatchers.IO) {
        // Always written as UTF-8, whatever charset the response declared.
        Files.writeString(
          uniqueFileName.virtualFile().toNioPath(),
          body.content,
          Charsets.UTF_8,
        )
      }
      return uniqueFileName.fileName()
    }
    // Other bodies (empty, text stream): the name is still returned although nothing is written to it.
    else -> {
      return uniqueFileName.fileName()
    }
  }
}
