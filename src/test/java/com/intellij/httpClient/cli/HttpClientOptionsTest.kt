/*
 * End-to-end tests of the command-line client. Each test writes a .http file to a temporary
 * folder, runs HttpClientOptions through picocli with standard output captured, and checks the
 * exit code, the printed text and what a local HTTP server received. The shared server in the
 * companion records each request in received and answers with fixed JSON or bytes depending on the
 * path. run clears that list first, so indexes into received count only the current run's
 * requests. Some tests start their own WebSocket or HTTPS server.
 */
package com.intellij.httpClient.cli

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText

class HttpClientOptionsTest {
  /**
   * JUnit gives each test a fresh folder, so files written by one test never reach another.
   */
  @TempDir
  lateinit var dir: Path

  /** Runs the program on [requests] written to a .http file; gives the exit code and what was printed. */
  private fun run(requests: String, vararg options: String): Pair<Int, String> {
    // Because the list is cleared per run rather than per test, a test that calls run twice sees
    // only the second run's requests.
    received.clear()
    val file = dir.resolve("requests.http").apply { writeText(requests) }
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Output is swapped process-wide and restored in finally even if execute throws; autoflush
    // makes everything printed reach out.
    System.setOut(PrintStream(out, true))
    try {
      // The request file always comes after the given options.
      return CommandLine(HttpClientOptions()).execute(*options, file.toString()) to out.toString()
    }
    finally {
      System.setOut(stdout)
    }
  }

  private fun file(name: String, text: String) = dir.resolve(name).apply { writeText(text) }.toString()

  @Test
  fun `runs the requests of a file and sums them up`() {
    // The first request has no method, so it is a GET named by `@name`; the second is named by its
    // position, #2.
    val (code, out) = run("# @name first\n$url/a\n\n###\nPOST $url/b\nX-Id: 7\n\n{\"a\": 1}\n")
    assertEquals(0, code)
    assertTrue("Request 'first' GET $url/a" in out && "Request '#2' POST $url/b" in out && "2 requests completed, 0 failed" in out, out)
    // The server's header map changes the case of header names, so X-Id arrives as "X-id".
    assertTrue(received[1].startsWith("POST /b") && "X-id: 7" in received[1] && received[1].endsWith("{\"a\": 1}"), received[1])
  }

  @Test
  fun `reports bad input without throwing`() {
    assertEquals(1, run("GET $url/a", "--env-file", "missing.json").first)
    assertTrue("HTTP Requests file cannot be a directory" in run("GET $url", dir.toString()).second)
    // The .txt file is passed before requests.http; it is reported, but the run still exits with
    // 0.
    assertTrue(run("GET $url/a", file("a.txt", "GET $url")).let { it.first == 0 && "is not an HTTP Requests file" in it.second })
    // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so the
    // connection is refused.
    val refused = ServerSocket(0).use { it.localPort }
    assertTrue(run("GET http://127.0.0.1:$refused/").let { it.first == 1 && "Unable to get response" in it.second })
    // The unknown variable stays as `{{nothing}}`, and the resulting URL fails validation.
    assertTrue(run("GET {{nothing}}/a").let { it.first == 1 && "Failed to construct a request" in it.second })
  }

  @Test
  fun `substitutes public and private environment values`() {
    val env = file("env.json", """{"dev": {"host": "$url", "path": "x"}}""")
    val private = file("private.json", """{"dev": {"token": "s3cret"}}""")
    // -V sets path=y, which wins over the env file's path=x, as the /y request line shows.
    val (code, out) = run("POST {{host}}/{{path}}\nAuthorization: {{token}}\n\n{{token}}", "--env-file", env,
                          "--private-env-file", private, "--env", "dev", "-V", "path=y")
    assertEquals(0, code)
    // Values from the private env file are masked in the output: the variable name appears, but
    // its value does not.
    assertTrue("token" in out && "s3cret" !in out, out)
    assertTrue(received[0].startsWith("POST /y") && "Authorization: s3cret" in received[0] && received[0].endsWith("s3cret"))
  }

  @Test
  fun `prints headers or the whole exchange by log level, secrets masked`() {
    val requests = "POST $url/a\nAuthorization: {{token}}\n\nsent {{token}}"
    // The HEADERS level prints headers and status but no bodies; "sent " plus the six-character
    // token is 11 bytes, hence Content-Length: 11.
    val headers = run(requests, "-P", "token=s3cret", "--log-level", "HEADERS").second
    assertTrue("Content-Length: 11" in headers && "Authorization: *****" in headers && "200 OK" in headers, headers)
    assertTrue("\"token\":\"abc\"" !in headers && "Host:" !in headers)
    // VERBOSE adds both bodies, with the request body still masked as "sent *****".
    val verbose = run(requests, "-P", "token=s3cret", "--log-level", "VERBOSE").second
    assertTrue("sent *****" in verbose && "\"token\":\"abc\"" in verbose && "s3cret" !in verbose, verbose)
  }

  @Test
  fun `saves text and binary bodies without overwriting`() {
    val requests = "GET $url/a\n>> out/a.json\n\n###\nGET $url/img\n>> out/b.png\n"
    // The first run creates out/a.json and out/b.png; the second finds both names taken and writes
    // a-1.json and b-1.png.
    run(requests)
    assertEquals(0, run(requests).first)
    assertTrue(dir.resolve("out/a.json").readText().startsWith("{\"token\""))
    assertTrue(dir.resolve("out/a-1.json").toFile().exists())
    // The bytes 1, 2, 0, -1 from /img arrive unchanged, so binary bodies are saved raw.
    assertEquals(listOf<Byte>(1, 2, 0, -1), dir.resolve("out/b-1.png").readBytes().toList())
  }

  @Test
  fun `reports the tests of response handlers`() {
    // The script is left open; each caller appends more code and the closing `%}`.
    val handler = "GET $url/a\n\n> {%\n client.test(\"token\", () => client.assert(response.body.token === \"abc\", \"no token\"));\n"
    assertEquals(0, run("$handler%}").first)
    // One failing test makes the exit code 1, and only that test is reported, named after the
    // request (#1) and the test.
    val (code, out) = run("$handler client.test(\"status\", function() { client.assert(response.status === 500, \"not 500\") });\n%}")
    assertEquals(1, code)
    assertTrue("Failed: #1 status: not 500" in out && "Failed: #1 token" !in out, out)
    // The handler that cannot be parsed is reported, yet the next request is still sent, so
    // received holds two entries.
    val broken = run("GET $url/a\n\n> {% client.test( %}\n\n###\nGET $url/b")
    assertTrue("Failed Response Handler" in broken.second && received.size == 2)
  }

  @Test
  fun `feeds variables set by scripts to requests`() {
    val requests = "GET $url/a\n\n> {% client.global.set(\"token\", response.body.token) %}\n\n###\n" +
                   "< {% client.global.set(\"id\", 40 + 2) %}\nGET $url/{{token}}/{{id}}"
    assertEquals(0, run(requests).first)
    assertTrue(received[1].startsWith("GET /abc/42"), received[1])
  }

  @Test
  fun `sends the cookies set by earlier responses`() {
    run("GET $url/login\n\n###\nGET $url/me")
    // The Set-Cookie header from /login comes back as a Cookie header on the next request only.
    assertTrue("Cookie: sid=42" in received[1] && "Cookie" !in received[0])
  }

  @Test
  fun `runs RUN blocks and reports those that cannot start`() {
    file("other.http", "PUT $url/other")
    // Four blocks: the named request, a run of it, a run of an unknown name and a run of another
    // file.
    val (code, out) = run("# @name login\nGET $url/login\n\n###\nrun #login\n###\nrun #nope\n###\nrun ./other.http\n")
    assertEquals(1, code)
    assertTrue("Failed to start RUN nope" in out, out)
    // The failed run of nope does not stop the others: /login is sent twice, then the included
    // PUT.
    assertEquals(listOf("GET /login", "GET /login", "PUT /other"), received.map { it.substringBefore("\n") })
  }

  @Test
  fun `runs a request once per value of an array variable`() {
    val env = file("env.json", """{"dev": {"id": ["1", "2", "3"]}}""")
    // id has three values, so the request runs three times, and the third run is reported as
    // item_iteration_3.
    val out = run("# @name item\nGET $url/items/{{id}}", "--env-file", env, "--env", "dev").second
    assertTrue("Request 'item_iteration_3' GET $url/items/3" in out, out)
    assertEquals(listOf("GET /items/1", "GET /items/2", "GET /items/3"), received.map { it.substringBefore("\n") })
  }

  @Test
  fun `gives dynamic variables`() {
    run("GET $url/{{\$uuid}}/{{\$randomInt}}/{{\$timestamp}}")
    // Expects a 36-character UUID, an integer and a 10-digit timestamp.
    assertTrue(Regex("GET /[0-9a-f-]{36}/\\d+/\\d{10}\n.*", RegexOption.DOT_MATCHES_ALL).matches(received[0]), received[0])
  }

  @Test
  fun `sends and receives WebSocket messages`() {
    val started = CountDownLatch(1)
    // Port 0 picks a free port, and the latch holds the test until onStart has run.
    val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
      override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
      override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
      override fun onMessage(conn: WebSocket, message: String) {
        conn.send("echo $message")
        // Closing after the second message ends the exchange, so the response body holds both
        // echoes joined by a newline.
        if (message == "two") conn.close()
      }
      override fun onError(conn: WebSocket?, ex: Exception) {}
      override fun onStart() = started.countDown()
    }
    server.start()
    started.await()
    val handler = "> {% client.test(\"echo\", () => client.assert(response.body === \"echo one\\necho two\", response.body)) %}"
    // Messages in the body are separated by a `===` line.
    val (code, out) = run("WEBSOCKET ws://127.0.0.1:${server.port}/\n\none\n===\ntwo\n\n$handler")
    server.stop()
    assertEquals(0, code, out)
  }

  @Test
  fun `posts GraphQL queries as JSON`() {
    val handler = "> {% client.test(\"token\", () => client.assert(response.body.token === \"abc\", \"token\")) %}"
    // The body holds the query, a blank line, then the variables as JSON; the assertions below
    // expect both in one JSON POST.
    assertEquals(0, run("GRAPHQL $url/graphql\n\nquery { hero(id: \$id) }\n\n{\"id\": 1}\n\n$handler").first)
    assertTrue(received[0].startsWith("POST /graphql") && "Content-type: application/json" in received[0])
    assertTrue(received[0].endsWith("""{"query":"query { hero(id: ${'$'}id) }","variables":{"id":1}}"""), received[0])
  }

  @Test
  fun `resolves localhost as the Docker host in docker mode`() {
    val local = url.replace("127.0.0.1", "localhost")
    assertEquals(0, run("GET $local/a").first)
    // With -D the request goes to host.docker.internal instead, and the run fails with 1, naming
    // that host.
    assertTrue(run("GET $local/a", "-D").let { it.first == 1 && "Response: host.docker.internal" in it.second })
  }

  @Test
  fun `sends requests through the proxy`() {
    // Through the proxy, the request reaches the local server with the absolute URL as its target,
    // so the .invalid host itself is never contacted.
    assertEquals(0, run("GET http://example.invalid/a", "--proxy", url).first)
    assertTrue(received[0].startsWith("GET http://example.invalid/a"), received[0])
  }

  @Test
  fun `verifies certificates unless insecure`() {
    val keyStore = dir.resolve("keys.p12")
    // keytool's genkeypair makes a self-signed certificate, which the client does not trust, so
    // without --insecure the connection fails.
    ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "$keyStore", "-storepass", "secret",
                   "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "a").start().waitFor()
    val keys = KeyManagerFactory.getInstance("SunX509").apply { init(KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray()), "secret".toCharArray()) }
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    server.createContext("/", ::handle)
    server.start()
    val request = "GET https://127.0.0.1:${server.address.port}/a"
    assertTrue(run(request).let { it.first == 1 && "Unable to get response" in it.second })
    assertEquals(0, run(request, "--insecure").first)
    server.stop(0)
  }

  @Test
  fun `fails a response that comes after the socket timeout`() {
    val start = System.nanoTime()
    assertEquals(1, run("GET $url/slow", "--socket-timeout", "500").first)
    // The server sleeps 3 s on /slow, so finishing within 2.5 s shows the 500 ms timeout cut the
    // wait short.
    assertTrue(System.nanoTime() - start < 2_500_000_000)
  }

  companion object {
    /** Per request received: a line of method and URI, one of headers, then the body. */
    private val received = CopyOnWriteArrayList<String>()

    private fun handle(exchange: HttpExchange) {
      val body = exchange.requestBody.readBytes().decodeToString()
      // All headers go on one line in the map's list form, and the values of a repeated header are
      // joined with commas.
      received += "${exchange.requestMethod} ${exchange.requestURI}\n${exchange.requestHeaders.map { "${it.key}: ${it.value.joinToString()}" }}\n$body"
      val path = exchange.requestURI.path
      if (path == "/slow") Thread.sleep(3000)
      if (path == "/login") exchange.responseHeaders.add("Set-Cookie", "sid=42; Path=/")
      val binary = path == "/img"
      // /img answers with four raw bytes as image/png, and every other path answers with the JSON
      // {"token":"abc"}.
      val bytes = if (binary) byteArrayOf(1, 2, 0, -1) else """{"token":"abc"}""".toByteArray()
      exchange.responseHeaders.add("Content-Type", if (binary) "image/png" else "application/json")
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Started once for the class on a free port, with a thread pool so the 3 s sleep on /slow does
     * not block other requests; stopped after all tests.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/", ::handle)
      executor = Executors.newCachedThreadPool()
      start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @AfterAll
    @JvmStatic
    fun stop() = server.stop(0)
  }
}
