/*
 * Builds a headless IntelliJ core application and project that can parse HTTP request files and
 * run them from the command line, returning per-suite results. The constructor registers, on one
 * disposable, the file type and parser, the application and project services, the dynamic-variable
 * and request-execution extension points, and a coroutine scope. run then sets up the shared
 * RunTestSessionHolder state, turns the given files into execution blocks, and passes them to
 * HttpRequestCliExecutor while a terminal progress animation is shown. close disposes everything
 * the constructor set up, so run must not be called after it.
 */
package com.intellij.httpClient.cli

import com.github.ajalt.mordant.animation.Animation
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.progressLayout
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.CoreProjectEnvironment
import com.intellij.httpClient.execution.HttpClientDnsResolverProvider
import com.intellij.httpClient.execution.HttpClientUserMimeTypeRegistry
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.impl.HttpRequestRunSupport
import com.intellij.httpClient.executor.graphql.GraphQLClientRequestExecutionSupport
import com.intellij.httpClient.executor.util.json.HttpClientJsonService
import com.intellij.httpClient.executor.websocket.WebSocketClientRequestExecutionSupport
import com.intellij.httpClient.http.request.HttpClientCoroutinesService
import com.intellij.httpClient.http.request.HttpRequestFileType
import com.intellij.httpClient.http.request.HttpRequestLanguage
import com.intellij.httpClient.http.request.HttpRequestPsiFile
import com.intellij.httpClient.http.request.HttpRequestPsiUtils
import com.intellij.httpClient.http.request.dynamicVariables.HttpClientDynamicVariables
import com.intellij.httpClient.http.request.environment.HttpExecutionBlockWithSubstitutor
import com.intellij.httpClient.http.request.lexer.HttpRequestLexerDistributionDetailsService
import com.intellij.httpClient.http.request.lexer.HttpRequestLexerDistributionDetailsServiceImpl
import com.intellij.httpClient.http.request.parser.HttpRequestParserDefinition
import com.intellij.httpClient.http.request.run.HttpClientSettings
import com.intellij.httpClient.http.request.run.HttpRequestExecutionHelperService
import com.intellij.httpClient.http.request.substitution.createRootSubstitutor
import com.intellij.httpClient.http.request.variables.HttpClientFileVariableStorage
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.application.ReadWriteActionSupport
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IntellijInternalApi
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.Nls

@OptIn(IntellijInternalApi::class)
class RunService(private val terminal: Terminal, isDockerMode: Boolean, proxySettings: ProxySettings?, jsEngine: JavaScriptEngine) : AutoCloseable {
  /**
   * Parent of both core environments and of the scope-cancelling callback, so disposing it in
   * close tears all of them down.
   */
  private val disposable = Disposer.newDisposable()

  private val applicationEnv: CoreApplicationEnvironment = CoreApplicationEnvironment(disposable, false)
  private val projectEnv: CoreProjectEnvironment

  init {
    // registerFileType takes a semicolon-separated extension list; this is what makes matching
    // files resolve to HttpRequestPsiFile in getExecutionBlocks.
    applicationEnv.registerFileType(HttpRequestFileType, HttpRequestFileType.extensions.joinToString(";"))
    applicationEnv.registerParserDefinition(HttpRequestLanguage, HttpRequestParserDefinition())
    // The DNS resolver behaves differently when isDockerMode is set.
    applicationEnv.registerApplicationService(HttpClientDnsResolverProvider::class.java,
                                              CliHttpClientDnsResolverProvider(isDockerMode))
    applicationEnv.registerApplicationService(HttpClientUserMimeTypeRegistry::class.java, HttpClientUserMimeTypeRegistry())

    applicationEnv.registerApplicationService(HttpRequestExecutionHelperService::class.java,
                                              HttpRequestExecutionHelperServiceCli(proxySettings, jsEngine))

    applicationEnv.registerApplicationService(HttpRequestLexerDistributionDetailsService::class.java,
                                              HttpRequestLexerDistributionDetailsServiceImpl(true))

    // The extension point has to exist before addExtension below can attach a provider to it.
    CoreApplicationEnvironment.registerExtensionPoint(applicationEnv.application.extensionArea, HttpClientDynamicVariables.EP_NAME,
                                                      HttpClientDynamicVariables.DynamicVariablesProvider::class.java)

    applicationEnv.addExtension(HttpClientDynamicVariables.EP_NAME, DynamicVariablesExtension())
    // The CLI has no IDE threading model: read actions run inline, everything else is unsupported
    applicationEnv.registerApplicationService(ReadWriteActionSupport::class.java, object : ReadWriteActionSupport {
      override fun smartModeConstraint(project: Project): ReadConstraint {
        error("Unsupported in HTTP Client CLI")
      }

      override fun committedDocumentsConstraint(project: Project): ReadConstraint {
        error("Unsupported in HTTP Client CLI")
      }

      // Runs the computation directly on the calling thread and returns its value or throws its
      // exception.
      override fun <X, E : Throwable> computeCancellable(action: ThrowableComputable<X, E>): X {
        return action.compute()
      }

      // Constraints, undispatched and blocking are ignored, so the readAction call in
      // getExecutionBlocks simply runs its lambda inline.
      override suspend fun <X> executeReadAction(constraints: List<ReadConstraint>,
                                                 undispatched: Boolean,
                                                 blocking: Boolean,
                                                 action: () -> X): X {
        return action()
      }

      override suspend fun <X> executeReadAndWriteAction(constraints: Array<out ReadConstraint>,
                                                         action: ReadAndWriteScope.() -> ReadResult<X>): X {
        error("Unsupported in HTTP client CLI")
      }
    })

    // Registered before the three supports are added, which then appear in the order HTTP,
    // WebSocket, GraphQL.
    CoreApplicationEnvironment.registerExtensionPoint(applicationEnv.application.extensionArea, RequestExecutionSupport.EP_NAME,
                                                      RequestExecutionSupport::class.java)
    applicationEnv.addExtension(RequestExecutionSupport.EP_NAME, HttpRequestRunSupport())
    applicationEnv.addExtension(RequestExecutionSupport.EP_NAME, WebSocketClientRequestExecutionSupport())
    applicationEnv.addExtension(RequestExecutionSupport.EP_NAME, GraphQLClientRequestExecutionSupport())


    // Created only after the application-level setup, since the project environment is built on
    // top of applicationEnv.
    projectEnv = CoreProjectEnvironment(disposable, applicationEnv)

    // Cancelling this child scope when the disposable goes stops coroutines still running in it
    // when close is called.
    val scope = GlobalScope.childScope("HTTP Client CLI")
    Disposer.register(disposable) { scope.cancel() }
    // The same scope backs both the project-level and the application-level service, so either
    // lookup gives coroutines that close cancels.
    projectEnv.project.registerService(HttpClientCoroutinesService::class.java, HttpClientCoroutinesService(scope))
    applicationEnv.registerApplicationService(HttpClientCoroutinesService::class.java, HttpClientCoroutinesService(scope))

    projectEnv.project.registerService(HttpClientJsonService::class.java, HttpClientCliJsonService())
    projectEnv.project.registerService(HttpClientFileVariableStorage::class.java, HttpClientCliFileVariableStorage())
    projectEnv.project.registerService(HttpClientSettings::class.java, HttpSettingsServiceCli())
    Registry.markAsLoaded()
  }

  /**
   * Any path that has no virtual file or PSI file makes getExecutionBlocks throw through its
   * non-null assertions before any request runs.
   */
  fun run(specification: RunSpecification): List<RunSuite> {
    val environment = HttpRequestCliEnvironment(specification.runEnvironment, specification.insecure)
    RunTestSessionHolder.setCurrentSession(object : RunSession {
      // Only the first warning of a run prints an extra blank line first, which separates the
      // warnings from the preceding terminal output; later warnings follow each other directly.
      private var isFirstWarning = true

      override fun printWarning(title: @Nls(capitalization = Nls.Capitalization.Sentence) String, message: @Nls String) {
        if (isFirstWarning) {
          isFirstWarning = false
          terminal.println(" ")
        }
        terminal.danger("Warning! $title\n$message")
      }
    })
    // Timeouts and a fresh CookieStorage are set for every run, so cookies from an earlier run of
    // the same RunService are not reused.
    RunTestSessionHolder.setConnectTimeout(specification.connectTimeout)
    RunTestSessionHolder.setSocketTimeout(specification.socketTimeout)
    RunTestSessionHolder.setCookieStorage(CookieStorage())
    terminal.println()
    // Each update redraws one line: percentage, bar, completed count with total, then the text
    // carried in Progress.
    val progress = object : Animation<Progress>(terminal) {

      override fun renderData(data: Progress): Widget {
        val layout = progressLayout {
          percentage()
          progressBar()
          completed(includeTotal = true)
          text(data.text)
        }
        // The Progress value is widened to Long and passed as the completed count; for example, a
        // value of 3 shows three completed.
        @Suppress("DEPRECATION")
        return layout.build(data.value.toLong())
      }
    }
    progress.update(Progress(0, "Running..."))
    // getExecutionBlocks is a suspend function because of readAction, so the collection step
    // blocks here until every file has been read.
    val blocks = runBlocking {
      getExecutionBlocks(specification.files, environment)
    }
    val executor = HttpRequestCliExecutor(project = projectEnv.project, blocks, progress, terminal, specification, applicationEnv)

    // The executor runs under an EmptyProgressIndicator on this thread, and runBlocking holds run
    // until executor.start finishes.
    ProgressManager.getInstance().executeProcessUnderProgress(
      { runBlocking { executor.start() } },
      EmptyProgressIndicator()
    )
    // The session is cleared only after the executor returns, so warnings during execution still
    // go through printWarning.
    RunTestSessionHolder.setCurrentSession(null)
    terminal.println(" ")
    // A last update with the executor's request count draws the final state before the animation
    // is cleared.
    progress.update(Progress(executor.requestNumber, ""))
    progress.clear()
    return executor.results
  }

  /**
   * Each file gets one substitutor, shared by all of its blocks. For example, files with 3 and 2
   * requests give 5 blocks, and the first 3 share the first file's substitutor. Files that are not
   * HTTP request files produce a warning and add nothing.
   */
  private suspend fun getExecutionBlocks(paths: List<Path>, environment: HttpRequestCliEnvironment): List<HttpExecutionBlockWithSubstitutor> {
    val files = paths.map { applicationEnv.localFileSystem.findFileByNioFile(it)!!.let { vFile -> PsiManager.getInstance(projectEnv.project).findFile(vFile)!! } }
    return files.mapNotNull { file ->
      if (file !is HttpRequestPsiFile) {
        terminal.warning(getWrongFileTypeMessage(file))
        return@mapNotNull null
      }
      val httpExecutionBlocks = readAction {  HttpRequestPsiUtils.getExecutionBlocks(file) }
      val substitutor = createRootSubstitutor(projectEnv.project, environment, file)
      httpExecutionBlocks.map { HttpExecutionBlockWithSubstitutor(it, substitutor) }
    }.flatten()
  }

  override fun close() {
    // Disposing the shared parent releases both environments and cancels the coroutine scope
    // registered in init.
    Disposer.dispose(disposable)
  }
}
