/*
 * Holds the data passed between the stages of a run: the resolved file set, the environment with
 * public and private variables, and the run specification built from the options. It also holds
 * declarations of the requests found in files and the results grouped into suites. Results and
 * suites are assembled through mutable builders and frozen by build.
 */
package com.intellij.httpClient.cli

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.httpClient.http.request.HttpRequestNameSupport
import com.intellij.httpClient.http.request.environment.RunRequestInfo
import com.intellij.httpClient.http.request.psi.HttpRequestBlock
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.Path

data class RunFileSet(val publicFile: Path?, val privateFile: Path?, val httpPaths: List<Path>)

class RunEnvironment(publicVariables: Map<String, JsonNode>, privateVariables: Map<String, JsonNode>) {
  /** An array is a list of values to iterate over; any other value is a list of one. */
  val publicVariablesAsStrings = publicVariables.mapValues { (_, node) -> if (node.isArray) node.map(::asString) else listOf(asString(node)) }
  /**
   * Each private value is flattened to a single string, and arrays become their JSON text.
   */
  val privateVariables = privateVariables.mapValues { asString(it.value) }
  val privateVariablesKeys: Set<String> get() = privateVariables.keys

  /**
   * Each non-empty private value is replaced wherever it appears. With private token=abc, "Bearer
   * abc" becomes "Bearer *****". Empty values are skipped, since replacing an empty string would
   * insert stars between every character.
   */
  fun hideSecrets(text: String) = privateVariables.values.filter { it.isNotEmpty() }.fold(text) { result, secret -> result.replace(secret, "*****") }

  /**
   * Value nodes give their plain text, so the JSON string "abc" becomes abc and 42 becomes 42.
   * Objects and arrays keep their JSON form.
   */
  private fun asString(node: JsonNode) = if (node.isValueNode) node.asText() else node.toString()
}

enum class LogLevel { BASIC, HEADERS, VERBOSE }

class RunSpecification(
  val files: List<Path>,
  val runEnvironment: RunEnvironment,
  val logLevel: LogLevel,
  val insecure: Boolean,
  val connectTimeout: Int,
  val socketTimeout: Int,
)

object HttpClientEnvInfo {
  /**
   * Decided only by whether /.dockerenv exists.
   */
  fun isInsideDocker() = Files.exists(Path.of("/.dockerenv"))
}

class RequestDeclaration(
  val file: PsiFile,
  val block: HttpRequestBlock,
  val requestInfo: RunRequestInfo,
  val index: Int,
  val uniqueName: String,
) {
  /** The request's place in its file, as in its generated name. */
  val requestPosition: String get() = HttpRequestNameSupport.getPosition(block)
}

class RunResult(
  val id: String,
  val file: PsiFile,
  val name: String,
  val success: Boolean,
  val failReason: String?,
  val executionTimeInMs: Long = 0,
  val details: String? = null,
) {
  /**
   * Takes the id and file from the declaration, so every result of one request shares its
   * uniqueName.
   */
  constructor(request: RequestDeclaration, name: String, success: Boolean, failReason: String?, executionTimeInMs: Long, details: String?) :
    this(request.uniqueName, request.file, name, success, failReason, executionTimeInMs, details)

  class Builder(private val declaration: RequestDeclaration) {
    var testName = ""
    var error: String? = null
    // A builder starts as a success with no error until a caller changes it.
    var success = true
    var durationMs = 0L

    fun build() = RunResult(declaration, testName, success, error, durationMs, null)
  }
}

class RunSuite(val name: String, val results: List<RunResult>) {
  class Builder {
    var name = ""
    val results = mutableListOf<RunResult>()

    /**
     * Copies the list, so later additions to the builder do not change a suite already built.
     */
    fun build() = RunSuite(name, results.toList())
  }
}

fun getWrongFileTypeMessage(file: PsiFile) = "'${file.name}' is not an HTTP Requests file: only .http and .rest files are run"
