/*
 * Parses the text of an HTTP Requests file into execution blocks without a grammar. The text is
 * cut at every line that starts with `###`, and each segment is scanned line by line. Comment
 * lines may set the request name, a `<` line sets a pre-request script, and `run` lines become run
 * blocks. The first other line starts a request, which consumes the rest of the segment.
 */
package com.intellij.httpClient.http.request.parser

import com.intellij.httpClient.http.request.HttpRequestPsiFile
import com.intellij.httpClient.http.request.psi.HttpClientExecutionBlock
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.httpClient.http.request.psi.HttpRequestScript
import com.intellij.httpClient.http.request.psi.HttpRunBlock
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

private val SEPARATOR = Regex("^###.*$", RegexOption.MULTILINE)
private val METHODS = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE", "CONNECT", "WEBSOCKET", "GRAPHQL")
private val NAME = Regex("""^(#|//)\s*@name\s*=?\s*(\S+)""")
/**
 * Group 1 is "#" when the target is a request in this file and empty when it is a file path: `run
 * #login` targets a request, `run ./other.http` a file.
 */
private val RUN = Regex("""^run\s+(#?)(\S+)""")

class HttpRequestParserDefinition : ParserDefinition {
  override fun createFile(file: VirtualFile, project: Project) =
    HttpRequestPsiFile(file, project, file.readText().split(SEPARATOR).flatMap(::parseSegment))
}

/** Parses the text between two `###`: run lines, then at most one request, which takes the rest. */
private fun parseSegment(segment: String): List<HttpClientExecutionBlock> {
  val lines = segment.lines()
  val blocks = mutableListOf<HttpClientExecutionBlock>()
  var name: String? = null
  var preRequestScript: HttpRequestScript? = null
  var i = 0

  // A script follows its `<` or `>` marker: `{% ... %}` over one or more lines, or a file path.
  fun script(start: String): HttpRequestScript {
    if (!start.startsWith("{%")) return HttpRequestScript(start, false)
    var text = start.removePrefix("{%")
    // Appends following lines until one contains `%}`, advancing the shared index i so the outer
    // loop resumes after the script; an unclosed script takes the rest of the segment.
    while ("%}" !in text && i + 1 < lines.size) text += "\n" + lines[++i]
    return HttpRequestScript(text.substringBefore("%}"), true)
  }

  while (i < lines.size) {
    val line = lines[i].trim()
    val run = RUN.find(line)
    when {
      line.isEmpty() -> {}
      // A comment without `@name` is skipped, and a later `@name` replaces an earlier one in the
      // same segment.
      line.startsWith("#") || line.startsWith("//") -> NAME.find(line)?.let { name = it.groupValues[2] }
      line.startsWith("<") -> preRequestScript = script(line.substring(1).trim())
      run != null -> {
        val target = PsiElement(run.groupValues[2])
        blocks.add(if (run.groupValues[1] == "#") HttpRunBlock(line, target, null) else HttpRunBlock(line, null, target))
      }
      else -> {
        val start = i
        val tokens = line.split(Regex("\\s+"))
        val hasMethod = tokens[0] in METHODS
        val headers = mutableListOf<Pair<String, String>>()
        // Header lines run up to the first blank line or `>` line; the loop leaves i on that line,
        // which the body loop then reads.
        while (++i < lines.size && lines[i].isNotBlank() && !lines[i].startsWith(">")) {
          val header = lines[i].trim()
          if (header.startsWith("#") || header.startsWith("//")) continue
          // A header without a colon keeps its whole text as the name and gets an empty value.
          headers.add(header.substringBefore(":").trim() to header.substringAfter(":", "").trim())
        }
        val body = mutableListOf<String>()
        var outputFilePath: String? = null
        var responseHandler: HttpRequestScript? = null
        // Every remaining line is body unless it starts with `>>` (the output file) or `>` (a
        // response handler); `>>` is tested first because it also starts with `>`.
        while (i < lines.size) {
          when {
            lines[i].startsWith(">>") -> outputFilePath = lines[i].removePrefix(">>").trim()
            lines[i].startsWith(">") -> responseHandler = script(lines[i].substring(1).trim())
            else -> body.add(lines[i])
          }
          i++
        }
        // The request's text runs from its first line to the end of the segment, and the body is
        // trimmed, becoming null when blank.
        val request = HttpRequest(lines.subList(start, lines.size).joinToString("\n"),
                                  if (hasMethod) tokens[0] else "GET",
                                  if (hasMethod) tokens.getOrElse(1) { "" } else tokens[0],
                                  headers,
                                  body.joinToString("\n").trim().ifEmpty { null },
                                  outputFilePath,
                                  responseHandler)
        // The block keeps the whole segment as its text and takes the name and pre-request script
        // seen before the request line.
        blocks.add(HttpRequestBlock(segment, name, preRequestScript, request))
      }
    }
    // After a request, i already points past the last line, so this step ends the loop.
    i++
  }
  return blocks
}
