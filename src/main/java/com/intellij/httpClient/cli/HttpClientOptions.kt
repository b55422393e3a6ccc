/*
 * Parses the command line with picocli and runs the given request files from start to finish. call
 * resolves the request and environment files, then builds a RunEnvironment from the file variables
 * plus the -V and -P overrides. It prints the options and hands a RunSpecification to a
 * RunService, which is closed once the run ends. The results come back as suites, each a list of
 * per-request results, and the exit code is computed from them.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.util.concurrent.Callable

@Command(name = "http-client", description = ["Runs the requests of .http and .rest files."])
class HttpClientOptions : Callable<Int> {
  @Parameters(arity = "1..*", paramLabel = "FILE", description = ["HTTP request files"])
  var files: Array<String> = emptyArray()

  @Option(names = ["-h", "--help"], usageHelp = true, description = ["Show this help"])
  var help = false

  @Option(names = ["--env-file"], description = ["Public environment file"])
  var envFile: String? = null

  @Option(names = ["--private-env-file"], description = ["Private environment file"])
  var privateEnvFile: String? = null

  @Option(names = ["--env"], description = ["Name of the environment in the environment files"])
  var env: String? = null

  @Option(names = ["-V", "--env-variables"], description = ["Public variable, name=value"])
  var envVariables: Map<String, String> = LinkedHashMap()

  @Option(names = ["-P", "--private-env-variables"], description = ["Private variable, name=value"])
  var privateEnvVariables: Map<String, String> = LinkedHashMap()

  @Option(names = ["-L", "--log-level"], description = ["BASIC, HEADERS or VERBOSE"])
  var logLevel = LogLevel.BASIC

  @Option(names = ["-D", "--docker-mode"], description = ["Resolve localhost as host.docker.internal"])
  var dockerMode = false

  @Option(names = ["--insecure"], description = ["Do not verify TLS certificates and host names"])
  var insecure = false

  @Option(names = ["--connect-timeout"], description = ["Connect timeout, ms"])
  var connectTimeout = 3000

  @Option(names = ["--socket-timeout"], description = ["Socket timeout, ms"])
  var socketTimeout = 10000

  @Option(names = ["--proxy"], description = ["Proxy, http://host:port"])
  var proxy: String? = null

  @OptIn(ExperimentalTerminalApi::class)
  override fun call(): Int {
    disableInappropriateLoggers()
    val terminal = Terminal()
    // A file resolution error is printed and ends the run with exit code 1 before any request is
    // sent.
    val fileSet = resolveFilePaths(envFile, privateEnvFile, files).getOrElse {
      terminal.danger(it.message)
      return 1
    }
    // An absent --env becomes an empty name, and that name is passed to getEnv for both files.
    val environment = RunEnvironment(getEnv(fileSet.publicFile, env.orEmpty(), envVariables),
                                     getEnv(fileSet.privateFile, env.orEmpty(), privateEnvVariables))
    printRunOptions(terminal, fileSet, environment)
    val specification = RunSpecification(fileSet.httpPaths, environment, logLevel, insecure, connectTimeout, socketTimeout)
    // use closes the service once run returns, even if it throws. The proxy text, when given, must
    // parse as ProxySettings.
    val suites = RunService(terminal, dockerMode, proxy?.let(ProxySettings::parse), JavaScriptEngine()).use { it.run(specification) }

    val failed = suites.flatMap { it.results }.filter { !it.success }
    // The first figure counts suites and the second counts suites with at least one failing
    // result. A suite with three failed tests therefore adds one to the failed figure.
    terminal.println("${suites.size} requests completed, ${suites.count { suite -> suite.results.any { !it.success } }} failed")
    failed.forEach { terminal.danger("Failed: ${it.id} ${it.name}: ${it.failReason.orEmpty()}") }
    // Exit code 0 needs at least one suite and no failed result, so an empty run returns 1.
    return if (suites.isNotEmpty() && failed.isEmpty()) 0 else 1
  }
}
