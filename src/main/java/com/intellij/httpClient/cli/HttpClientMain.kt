/*
 * Starts the command-line HTTP client by running a picocli command built on HttpClientOptions and
 * exiting with its code, and supplies the helpers that run uses. resolveFilePaths turns raw
 * strings into checked absolute paths, getEnv merges variables from a JSON environment file with
 * explicitly given ones, and printRunOptions renders the chosen files and variables as a terminal
 * table.
 */
package com.intellij.httpClient.cli

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.OverflowWrap
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.table.ColumnWidth
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import com.intellij.openapi.util.text.StringUtil
import org.apache.commons.logging.LogFactory
import org.apache.commons.logging.impl.Jdk14Logger
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Level
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.system.exitProcess

private const val MAX_VALUE_LEN = 20

fun main(args: Array<String>) {
  // Only the exact value "true" echoes the raw arguments, before any parsing.
  if (System.getProperty("ijhttp.debugArguments") == "true") {
    println(args.toList())
  }

  System.setProperty("idea.home.path", ".")
  val line = CommandLine(HttpClientOptions())
  // Lets enum-typed option values match regardless of letter case.
  line.setCaseInsensitiveEnumValuesAllowed(true)
  val exitCode =  line.execute(*args)
  // The JVM ends with picocli's exit code, so scripts can check success or failure.
  exitProcess(exitCode)
}

/**
 * Checks in a fixed order and returns on the first problem: public env file, then private env
 * file, then each request file in the given order. Null env files stay null, and an empty file
 * array succeeds with empty httpPaths.
 */
internal fun resolveFilePaths(
  publicEnvFile: String?,
  privateEnvFile: String?,
  fileStrings: Array<String>,
): Result<RunFileSet> {
  val publicEnvPath = publicEnvFile?.let { Path.of(it).absolute() }
  if (publicEnvPath != null && !publicEnvPath.exists()) {
    return Result.failure(IllegalArgumentException("Environment file does not exist: '${publicEnvPath}'"))
  }

  val privateEnvPath = privateEnvFile?.let { Path.of(it).absolute() }
  if (privateEnvPath != null && !privateEnvPath.exists()) {
    return Result.failure(IllegalArgumentException("Environment file does not exist: '${privateEnvPath}'"))
  }

  // Relative strings resolve against the working directory.
  val filePaths = fileStrings.map { Path.of(it).absolute() }
  for (filePath in filePaths) {
    when {
      !filePath.exists() -> return Result.failure(IllegalArgumentException("HTTP Requests file does not exist: '${filePath}'"))
      filePath.isDirectory() -> return Result.failure(IllegalArgumentException("HTTP Requests file cannot be a directory: '${filePath}'"))
    }
  }

  return Result.success(RunFileSet(
    publicFile = publicEnvPath,
    privateFile = privateEnvPath,
    httpPaths = filePaths
  ))
}

/**
 * Reads the JSON file, takes the object under environmentName and copies its fields, then adds
 * existing entries as string nodes. If envPath is null or the name is absent, only existing is
 * returned. Example: {"dev":{"host":"a","port":80}}, name "dev", existing {"host":"b"} gives host
 * "b" and port 80.
 */
@Suppress("ConvertArgumentToSet")
internal fun getEnv(envPath: Path?, environmentName: String, existing: Map<String, String>): Map<String, JsonNode> {
  val mapper = ObjectMapper()
  val envData = mutableMapOf<String, JsonNode>()

  envPath
    ?.let { path -> Files.newBufferedReader(path).use { mapper.readTree(it)?.get(environmentName) } }
    ?.properties()
    ?.forEach { envData.put(it.key, it.value) }
  // Runs after the file is read, so explicit values replace same-named file values.
  existing.forEach { (key, value) -> envData[key] = mapper.valueToTree(value) }

  return envData
}

/**
 * The private environment row lists keys only, never values.
 */
internal fun printRunOptions(terminal: Terminal, files: RunFileSet, environment: RunEnvironment) {
  val content = table {
    header {
      row {
        style(bold = true)
        cell("Running IntelliJ HTTP Client with") { columnSpan = 2 }
      }
    }

    column(0) {
      width = ColumnWidth.Fixed(22)
      align = TextAlign.CENTER
    }

    column(1) {
      width = ColumnWidth.Expand(0.7f)
      overflowWrap = OverflowWrap.ELLIPSES
    }

    body {
      row {
        cell("Files")
        cell(files.httpPaths.joinToString(",\n") { it.fileName.toString() })
      }

      row {
        cell("Public Environment")
        cell(environment.publicVariablesAsStrings.entries.joinToString(",\n") {
          val values = it.value
          val key = shorten(it.key)

          // Zero or one value prints as key = value, with an empty string for zero. Several values
          // print as a bracketed list with one value per line.
          if (values.size <= 1) {
            "$key = ${shorten(values.firstOrNull() ?: "")}"
          } else {
            """
           |$key = [
           |${values.joinToString(",\n") { value -> shorten(value) }}
           |]
          """.trimMargin("|")
          }
        })
      }

      row {
        cell("Private Environment")
        cell(environment.privateVariablesKeys.joinToString(",\n") { shorten(it) })
      }

      if (HttpClientEnvInfo.isInsideDocker()) {
        row {
          cell("Docker")
          cell(Markdown("""
            Inside Docker __localhost__ is used as an address for container, not a host machine.
            
            To access services on host machine, you can use __host.docker.internal__ in request or use flag `-D` to ask HTTP Client to treat all __localhost__ in requests as __host.docker.internal__.
            
            Read more: https://stackoverflow.com/a/24326540/11161744
          """.trimIndent()))
        }
      }
    }
  }

  terminal.print(content)
}

/**
 * Limits displayed keys and values to MAX_VALUE_LEN (20) characters with an ellipsis.
 */
private fun shorten(text: String): String {
  return StringUtil.shortenPathWithEllipsis(text, MAX_VALUE_LEN, true)
}

internal fun disableInappropriateLoggers() {
  // silences the retry logger of the Apache HTTP client
  val logger = LogFactory.getLog("org.apache.http.impl.execchain.RetryExec") as? Jdk14Logger
  // The safe cast means a different logging backend is left untouched.
  logger?.let { it.logger.level = Level.OFF }
}
