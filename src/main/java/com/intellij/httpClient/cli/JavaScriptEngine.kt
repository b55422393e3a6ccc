/*
 * Runs request scripts in a Rhino context and exposes a client object for tests, assertions,
 * logging and global variables. When a reply exists, it also exposes a response object with the
 * status, headers and body. A JSON body is turned into native JavaScript objects and arrays. Test
 * progress goes to the session in RunTestSessionHolder, if one is set. Any failure while setting
 * up or running a script is rethrown as an ExecutionException.
 */
package com.intellij.httpClient.cli

import com.intellij.execution.ExecutionException
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.executor.util.json.HttpClientJsonService
import com.intellij.httpClient.http.request.psi.HttpRequestScript
import com.intellij.httpClient.http.request.run.console.HttpClientOutputPrinter
import com.intellij.httpClient.http.request.variables.HttpClientFileVariableStorage
import com.intellij.util.TimeoutUtil
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/** Runs response handler and pre-request scripts with Rhino. */
class JavaScriptEngine {
  fun execute(script: HttpRequestScript, suiteName: String, printer: HttpClientOutputPrinter, runningDisplay: HttpClientOutputPrinter,
              response: CommonClientResponse?) {
    val project = script.project
    // Context.enter binds a context to this thread and use releases it afterwards. This is why
    // ScriptClient.test can reach the same context through Context.getCurrentContext while the
    // script runs.
    Context.enter().use { cx ->
      try {
        cx.languageVersion = Context.VERSION_ES6
        // Strings and numbers reach scripts as JavaScript values, not Java objects.
        cx.wrapFactory.isJavaPrimitiveWrap = false
        val scope = cx.initStandardObjects()
        // Announces the suite before any test inside the script starts.
        RunTestSessionHolder.session?.printSuiteStart(printer, suiteName, 0)
        val client = ScriptClient(scope, printer, runningDisplay, project.getService(HttpClientFileVariableStorage::class.java))
        ScriptableObject.putProperty(scope, "client", Context.javaToJS(client, scope))
        if (response != null) {
          val headers = ScriptHeaders(response)
          val body = responseBody(response, headers, cx, scope, project.getService(HttpClientJsonService::class.java))
          ScriptableObject.putProperty(scope, "response", Context.javaToJS(ScriptResponse(response.status, body, headers), scope))
        }
        // Script errors are reported under the suite name, with line numbers counted from 1.
        cx.evaluateString(scope, script.source(), suiteName, 1, null)
      }
      catch (e: Throwable) {
        // Any Throwable from setup or from the script is wrapped with its message kept and the
        // original as cause.
        throw ExecutionException(e.message, e)
      }
    }
  }

  private fun responseBody(response: CommonClientResponse, headers: ScriptHeaders, cx: Context, scope: Scriptable,
                           json: HttpClientJsonService): Any? {
    // Only text and text-stream bodies reach scripts, and stream messages are joined with
    // newlines. Empty and binary bodies give null.
    val text = when (val body = response.body) {
      is CommonClientResponseBody.Text -> body.content
      is CommonClientResponseBody.TextStream -> body.messages.joinToString("\n")
      else -> return null
    }
    // Any Content-Type containing json, such as application/json or application/problem+json, is
    // parsed; any other text stays a plain string.
    val isJson = headers.valueOf("Content-Type")?.contains("json") == true
    return if (isJson) toScript(json.parse(text), cx, scope) else text
  }

  /**
   * Walks the parsed JSON recursively, turning maps into Rhino objects and lists into Rhino
   * arrays, so scripts can write response.body.items[0]. Other values pass through unchanged, and
   * map keys are cast to String, as JSON object keys are.
   */
  private fun toScript(value: Any?, cx: Context, scope: Scriptable): Any? = when (value) {
    is Map<*, *> -> cx.newObject(scope).also { obj -> value.forEach { (key, item) -> obj.put(key as String, obj, toScript(item, cx, scope)) } }
    is List<*> -> cx.newArray(scope, value.map { toScript(it, cx, scope) }.toTypedArray())
    else -> value
  }
}

class ScriptClient(
  private val scope: Scriptable,
  private val printer: HttpClientOutputPrinter,
  private val runningDisplay: HttpClientOutputPrinter,
  val global: HttpClientFileVariableStorage,
) {
  /**
   * Runs one named test. If the function throws, the test is marked failed with the Rhino error
   * details or the message, but nothing is rethrown. The end event is still printed with the
   * elapsed milliseconds, so later tests in the same script keep running.
   */
  fun test(name: String, function: Function) {
    val session = RunTestSessionHolder.session
    val startTs = System.nanoTime()
    session?.printTestStart(printer, name, null)
    try {
      function.call(Context.getCurrentContext(), scope, scope, emptyArray())
    }
    catch (e: Throwable) {
      session?.printTestFailed(printer, name, (e as? RhinoException)?.details() ?: e.message.orEmpty())
    }
    session?.printTestEnd(printer, name, TimeoutUtil.getDurationMillis(startTs))
  }

  fun assert(condition: Any?, message: String?) {
    // Uses JavaScript truthiness, so 0, an empty string, null and undefined fail. A null message
    // becomes "Assertion failed".
    if (!Context.toBoolean(condition)) throw AssertionError(message ?: "Assertion failed")
  }

  /**
   * Log text goes to the running display, not to the result printer.
   */
  fun log(text: Any?) = runningDisplay.print(Context.toString(text))
}

class ScriptResponse(val status: Int, val body: Any?, val headers: ScriptHeaders)

class ScriptHeaders(private val response: CommonClientResponse) {
  /**
   * Header names match without regard to case and the first match wins; the result is null when
   * the header is absent.
   */
  fun valueOf(name: String) = response.headers.firstOrNull { it.key.equals(name, true) }?.value
}
