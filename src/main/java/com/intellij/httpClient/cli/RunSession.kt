/*
 * Holds the process-wide state that a run shares with request execution and scripts, kept in the
 * RunTestSessionHolder singleton and read directly by the executors. That state is the current
 * RunSession receiving test events, the cookie store and the two timeouts. The rest are small
 * adapters: a cookie list matched by domain and path, a pointer that returns its element, and
 * printers that discard or forward text.
 */
package com.intellij.httpClient.cli

import com.intellij.httpClient.execution.RestClientRequest
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.console.HttpClientOutputPrinter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.SmartPsiElementPointer
import java.net.URI

interface RunSession {
  fun printWarning(title: String, message: String)
  /**
   * The test events have empty defaults, so a session must handle only warnings.
   */
  fun printSuiteStart(printer: HttpClientOutputPrinter, suite: String, size: Int) {}
  fun printTestStart(printer: HttpClientOutputPrinter, name: String, hint: String?) {}
  fun printTestFailed(printer: HttpClientOutputPrinter, name: String, message: String) {}
  fun printTestEnd(printer: HttpClientOutputPrinter, name: String, duration: Long) {}
}

object RunTestSessionHolder {
  @JvmField var session: RunSession? = null
  @JvmField var cookieStorage: CookieStorage? = null
  /**
   * Both timeouts are in milliseconds and stay 0 until set, so they must be set before a request
   * is executed.
   */
  @JvmField var connectTimeout = 0
  @JvmField var socketTimeout = 0

  fun setCurrentSession(session: RunSession?) { this.session = session }
  fun setCookieStorage(storage: CookieStorage) { cookieStorage = storage }
  fun setConnectTimeout(timeout: Int) { connectTimeout = timeout }
  fun setSocketTimeout(timeout: Int) { socketTimeout = timeout }
}

class CookieStorage {
  private val cookies = mutableListOf<RestClientRequest.Biscuit>()

  fun addCookie(cookie: RestClientRequest.Biscuit) {
    // A cookie with the same name, domain and path replaces the stored one, so a later Set-Cookie
    // overrides an earlier one.
    cookies.removeIf { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
    cookies.add(cookie)
  }

  /**
   * A cookie applies when the host equals its domain or is a subdomain of it, ignoring case and a
   * leading dot on the domain. The request path, or / when the path is empty, must also start with
   * the cookie path. For example, domain example.com with path /api matches
   * api.example.com/api/users but not badexample.com.
   */
  fun getCookies(uri: URI) = cookies.filter { cookie ->
    val host = uri.host.orEmpty()
    (host.equals(cookie.domain, true) || host.endsWith(".${cookie.domain.removePrefix(".")}", true)) && uri.path.orEmpty().ifEmpty { "/" }.startsWith(cookie.path)
  }
}

/** Holds the request itself: the CLI never edits the PSI, so it never goes stale. */
class StrongSmartPointer(private val element: HttpRequest, val virtualFile: VirtualFile) : SmartPsiElementPointer<HttpRequest> {
  override fun dereference() = element
}

object NoopPrinter : HttpClientOutputPrinter {
  override fun print(text: String) {}
}

class RunningPrinter(private val runningText: (String) -> Unit) : HttpClientOutputPrinter {
  override fun print(text: String) = runningText(text)
}
