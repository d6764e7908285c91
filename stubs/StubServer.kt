// Stand-in server for every outside host the app calls (none is reachable here), run in-process on
// the loopback address. With the JVM property aya.hosts set to [StubServer.baseUrl], a request for
// https://HOST/PATH arrives as /HOST/PATH and is routed on HOST:
//  - invest.example, app.example: the app's backend (BackendStub.kt) and the app update (here);
//  - auth.invest.example: the GoTrue sign-in service, a plain stand-in (here): password and refresh
//    grants, access tokens shaped as JWTs whose payload carries `email`;
//  - push2.eastmoney.com, datacenter.eastmoney.com, web.ifzq.gtimg.cn, smartbox.gtimg.cn,
//    query2.finance.yahoo.com: market data (Market.kt, from stubs/market.json).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

class StubServer private constructor() {
    private val market = Market(data("market.json"))
    private val backend = BackendStub(
        market,
        data("invites.txt").lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet(),
    )
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }

    /** `http://<loopback>:<port>`: the value for the JVM property aya.hosts. */
    val baseUrl: String

    /** access token → (email, expiry ms); refresh token → email. */
    private class Session(val email: String, var expires: Long)
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()

    /** A small zip standing in for the APK that the update offers. */
    private val apk: ByteArray = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml"))
            z.write("package=org.welmenix.invest versionCode=2 versionName=1.1".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    init {
        backend.addUser("demo@invest.example", "demo1234", listOf("us.AAPL", "hk.00700", "sh.600519"))
        http.createContext("/") { serve(it) }
        http.executor = pool
        http.start()
        val h = http.address.address.hostAddress
        baseUrl = "http://" + (if (':' in h) "[$h]" else h) + ":" + http.address.port
    }

    /** A task (chat reply, report, revision, screen) is done after this many polls of it... */
    var taskPolls: Int
        get() = backend.taskPolls
        set(v) { backend.taskPolls = v }

    /** ...or once this many milliseconds have passed, whichever comes first. */
    var taskMillis: Long
        get() = backend.taskMillis
        set(v) { backend.taskMillis = v }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Creates a user with an empty watchlist, as if signed up (no new-user discount). */
    fun addUser(email: String, password: String): Unit = synchronized(this) { backend.addUser(email, password, emptyList()) }

    /** The only way a balance grows: billing answers unpaid to the app. */
    fun creditBalance(email: String, amount: Double): Unit = synchronized(this) { backend.credit(email, amount) }

    /** A slow network: a request whose path and query match a pattern here is answered that many ms late. */
    val slow = ConcurrentHashMap<String, Long>()

    /** A dropped request: the next one whose path and query match a pattern here fails (503), and the pattern goes. */
    val failOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every access token issued so far becomes expired (the app must refresh). */
    fun expireAccessTokens(): Unit = synchronized(this) { sessions.values.forEach { it.expires = 0 } }

    private fun serve(ex: HttpExchange) {
        val res = try {
            val call = Call(ex)
            val uri = ex.requestURI.toString()
            slow.entries.firstOrNull { Regex(it.key).containsMatchIn(uri) }?.let { Thread.sleep(it.value) }
            if (failOnce.removeIf { Regex(it).containsMatchIn(uri) }) fail(503, "stub: dropped")
            synchronized(this) { route(call) }
        } catch (e: Http) {
            err(e.status, e.message)
        } catch (e: Exception) {
            err(500, "stub: $e")
        }
        ex.responseHeaders.set("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
        ex.close()
    }

    private fun route(c: Call): Res = when (c.host) {
        "invest.example", "app.example" -> when {
            c.path == listOf("api", "app", "update") -> json(200, obj(
                "versionCode" to 2, "versionName" to "1.1",
                "apkUrl" to "https://invest.example/api/app/apk",
                "notes" to "新版本 1.1（${apk.size} 字节）",
            ))
            c.path == listOf("api", "app", "apk") -> Res(200, "application/vnd.android.package-archive", apk)
            else -> backend.handle(c, signedIn(c))
        }
        "auth.invest.example" -> goTrue(c)
        else -> market.handle(c) ?: err(404, "unknown host ${c.host}")
    }

    // ---- GoTrue ----

    private fun signedIn(c: Call): String? {
        val token = c.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        // An access token counts only while it is a key in this in-memory map, so
        // expireAccessTokens or a restart voids it at once; real GoTrue access tokens are
        // stateless JWTs checked by their signature and exp claim.
        val s = sessions[token] ?: return null
        return s.email.takeIf { s.expires > System.currentTimeMillis() }
    }

    private fun goTrue(c: Call): Res {
        // Only the token endpoint exists here; other GoTrue routes such as signup, user and logout
        // answer 404, unlike the real service.
        if (c.method != "POST" || c.path != listOf("auth", "v1", "token")) return err(404, "not found")
        val b = c.json()
        val email = when (c.query["grant_type"]) {
            "password" -> {
                val e = b.s("email")?.trim()?.lowercase().orEmpty()
                val u = backend.users[e]
                if (u == null || u.password != b.s("password")) return grantError("Invalid login credentials")
                e
            }
            "refresh_token" -> refreshTokens.remove(b.s("refresh_token").orEmpty())?.takeIf { it in backend.users }
                ?: return grantError("Invalid Refresh Token: Refresh Token Not Found")
            else -> return json(400, obj("error" to "unsupported_grant_type", "error_description" to "unsupported grant_type"))
        }
        val now = System.currentTimeMillis()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        // The payload lacks the aud and role claims that real GoTrue puts in its access tokens.
        val body = b64.encodeToString(obj(
            "sub" to backend.users[email]!!.id, "email" to email, "iat" to now / 1000, "exp" to now / 1000 + 3600,
            "jti" to uuid(),
        ).toString().toByteArray())
        // The signature is a plain SHA-256 of the two parts plus a fixed suffix, not the HMAC that
        // the HS256 header names and real GoTrue computes with its secret, so standard JWT
        // verification of these tokens fails.
        val sig = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest("$head.$body.stub".toByteArray()))
        val access = "$head.$body.$sig"
        val refresh = uuid().replace("-", "")
        sessions[access] = Session(email, now + 3_600_000)
        refreshTokens[refresh] = email
        // Real GoTrue's token response also carries expires_at and the user object; this one gives
        // only the two tokens, expires_in and token_type.
        return json(200, obj("access_token" to access, "refresh_token" to refresh, "expires_in" to 3600, "token_type" to "bearer"))
    }

    private fun grantError(d: String) = json(400, obj("error" to "invalid_grant", "error_description" to d))

    companion object {
        fun start(): StubServer = StubServer()

        /** A data file of stubs/: from the class path, else from the stubs/ folder above the working dir. */
        private fun data(name: String): String =
            StubServer::class.java.getResource("/stubs/$name")?.readText()
                ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                    .map { File(it, "stubs/$name") }.firstOrNull { it.isFile }?.readText()
                ?: error("stubs/$name not found")
    }
}

// ---- http and json helpers shared by the stand-ins ----

internal class Http(val status: Int, override val message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Http(status, message)

internal class Res(val status: Int, val type: String, val body: ByteArray)

internal fun json(status: Int, el: JsonElement) = Res(status, "application/json; charset=utf-8", el.toString().toByteArray())
internal fun err(status: Int, message: String) = json(status, obj("error" to message))
internal fun ok() = json(200, JsonObject(emptyMap()))
internal fun text(type: String, s: String) = Res(200, "$type; charset=utf-8", s.toByteArray())

internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    private val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val host: String = segs.firstOrNull().orEmpty()
    val path: List<String> = segs.drop(1)
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun q(name: String): String = query[name] ?: fail(400, "缺少参数 $name")
    fun json(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else
        runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject }.getOrElse { fail(400, "请求格式错误") }
}

/** Kotlin values to JSON; null map values are left out (the client has a default for each). */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>): JsonObject = j(linkedMapOf(*p)) as JsonObject

internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.req(k: String): String = s(k)?.takeIf { it.isNotBlank() } ?: fail(400, "缺少 $k")
internal fun JsonObject.list(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }.orEmpty()

internal fun uuid(): String = UUID.randomUUID().toString()
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
