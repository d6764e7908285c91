// Stand-in for the app's backend, https://invest.example/api/... (also served under app.example,
// whose conversation export and document file the app downloads).
// Real in-memory state per user: watchlist, conversations and messages, documents with their files
// and report versions, chat / report / screen tasks, industries, preferences and usage. The "AI"
// answers come from Writer.kt; a task advances on every poll of it or with time (taskPolls /
// taskMillis) and can be stopped. Billing is a stand-in that answers unpaid: checkout gives a URL
// that nothing pays, and only StubServer.creditBalance (a test's own call) adds to a balance.
package stubs

import java.net.URLEncoder
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal class Job(val draft: Draft, private val polls: Int, private val millis: Long, val title: String = "", val input: Int = 0) {
    val id = uuid()
    private val started = System.currentTimeMillis()
    private var ticks = 0
    fun tick() { ticks++ }
    val frac: Double get() = minOf(1.0, maxOf(ticks.toDouble() / polls, (System.currentTimeMillis() - started).toDouble() / millis))
    val done: Boolean get() = frac >= 1.0
    val shown: String get() = draft.md.take((draft.md.length * frac).toInt())
    fun status(doneWord: String) = when {
        frac < 0.1 -> "pending"
        !done -> "running"
        draft.error != null -> "failed"
        else -> doneWord
    }
}

internal class Msg(val id: String, val role: String, val text: String, val at: String = now()) {
    fun json() = obj("id" to id, "role" to role, "content" to text, "created_at" to at)
}

internal class Conv(val id: String, val kind: String, val title: String, val symbol: String?) { val msgs = ArrayList<Msg>() }

internal class Version(val taskId: String, val n: Int, val title: String, val md: String, val cites: List<JsonObject>, val at: String = now())

internal class Doc(val id: String, val name: String, val mime: String, val conv: Conv, val source: String, val template: String?) {
    val created = now()
    var bytes = ByteArray(0)
    var chat = source == "upload"
    var error: String? = null
    var job: Job? = null
    var instructions: String? = null
    var compose: (String?) -> Draft = { Draft("") }
    val versions = ArrayList<Version>()
    val qa = ArrayList<Msg>()
    val size: Long get() = if (source == "upload") bytes.size.toLong() else versions.lastOrNull()?.md?.toByteArray()?.size?.toLong() ?: 0L
    val status: String get() = job?.let { if (versions.isEmpty()) it.status("ready") else "running" } ?: if (error != null) "failed" else "ready"

    /** The text a reply can quote: a report's current version or a text upload. */
    fun text(): String? = versions.lastOrNull()?.md
        ?: if (source == "upload" && (mime.startsWith("text/") || "json" in mime || Regex("(?i)\\.(md|txt|csv)$").containsMatchIn(name))) String(bytes, Charsets.UTF_8) else null

    fun json() = obj(
        "id" to id, "file_name" to name, "mime_type" to mime, "byte_size" to size, "conversation_id" to conv.id,
        "source" to source, "status" to status, "error" to error, "template" to template, "chat_enabled" to chat,
        "parse_failed" to false, "created_at" to created,
    )
}

internal class Tick(val id: String, val symbol: String, val name: String?) {
    val created = now()
    var pinnedAt: String? = null
    var pinSeq = 0L
}

internal class ChatTask(val id: String, val thread: MutableList<Msg>, val job: Job) {
    var settled = false
    var msgId: String? = null
    /** The text sent so far; the whole reply once settled. */
    var final = ""
}

internal class Screen(val id: String, val query: String, val depth: String, val job: Job, val results: List<JsonObject>) {
    val created = now()
    var completed: String? = null
}

internal class Industry(val id: String, val name: String, val conv: Conv) { fun json() = obj("id" to id, "name" to name) }

internal class Use(val kind: String, val input: Long, val output: Long, val at: String = now())

internal class User(val email: String, val password: String) {
    val id = uuid()
    val tickers = ArrayList<Tick>()
    val convs = LinkedHashMap<String, Conv>()
    val symbolConv = HashMap<String, Conv>()
    val docs = LinkedHashMap<String, Doc>()
    val chats = HashMap<String, ChatTask>()
    val screens = LinkedHashMap<String, Screen>()
    val industries = LinkedHashMap<String, Industry>()
    val usage = ArrayList<Use>()
    var digestFeed: Boolean? = null
    var balance = 0.0
    var discount = 1.0
    var notified: Double? = 1.0
    fun conv(kind: String, title: String, symbol: String? = null) = Conv(uuid(), kind, title, symbol).also { convs[it.id] = it }
    val general = conv("general", "通用研究")
    val x = conv("x", "X 动态")
}

internal class BackendStub(private val market: Market, private val invites: Set<String>) {
    val users = HashMap<String, User>()
    var taskPolls = 3
    var taskMillis = 1500L
    private val writer = Writer(market)
    private var pinSeq = 0L

    fun addUser(email: String, password: String, symbols: List<String>): User {
        val u = User(email.trim().lowercase(), password)
        users[u.email] = u
        symbols.forEach { addTicker(u, it, null) }
        return u
    }

    fun credit(email: String, amount: Double) {
        (users[email.trim().lowercase()] ?: error("no user $email")).balance += amount
    }

    fun handle(c: Call, email: String?): Res {
        if (c.path.firstOrNull() != "api") return err(404, "未找到")
        val r = c.path.drop(1)
        fun at(m: String, vararg p: String) = c.method == m && r.size == p.size && p.indices.all { p[it] == "*" || p[it] == r[it] }
        if (at("POST", "auth", "signup")) return signup(c.json())
        val u = email?.let { users[it] } ?: return err(401, "登录已过期，请重新登录")
        settle(u)
        return when {
            at("DELETE", "account") -> { users.remove(u.email); ok() }
            at("GET", "tickers") -> json(200, obj("tickers" to u.tickers.sortedByDescending { it.pinSeq }.map { tickerJson(u, it) }))
            at("GET", "tickers", "search") -> json(200, obj("items" to market.search(c.q("q")).map {
                obj("symbol" to it.symbol, "name" to it.name, "market" to it.market)
            }))
            at("POST", "tickers") -> c.json().let { b -> addTicker(u, b.req("symbol"), b.s("name")); ok() }
            at("GET", "tickers", "*") -> ticker(u, r[1]).let { t ->
                json(200, obj("ticker" to tickerJson(u, t), "conversationId" to tickerConv(u, t).id))
            }
            at("POST", "tickers", "*", "pin") -> {
                val t = ticker(u, r[1])
                val p = c.json().b("pinned") ?: fail(400, "缺少 pinned")
                t.pinnedAt = if (p) now() else null
                t.pinSeq = if (p) ++pinSeq else 0
                ok()
            }
            at("DELETE", "tickers", "*") -> { u.tickers.remove(ticker(u, r[1])); ok() }
            at("GET", "prices") -> prices(c)
            at("GET", "conversations", "general") -> json(200, obj("conversationId" to u.general.id))
            at("GET", "conversations", "x") -> json(200, obj("conversationId" to u.x.id))
            at("GET", "conversations", "*", "messages") -> json(200, obj("messages" to conv(u, r[1]).msgs.map { it.json() }))
            at("GET", "conversations", "*", "export-md") -> text("text/markdown", exportMd(conv(u, r[1])))
            at("POST", "conversations", "share") -> { conv(u, c.json().req("conversationId")); share() }
            at("POST", "conversations", "share-message") -> c.json().req("messageId").let { id ->
                if (u.convs.values.none { cv -> cv.msgs.any { it.id == id } }) fail(404, "消息不存在")
                share()
            }
            at("POST", "conversations", "clear") -> { conv(u, c.json().req("conversationId")).msgs.clear(); ok() }
            at("POST", "chat") -> send(u, c.json())
            at("GET", "chat", "poll") -> poll(u, c.q("taskId"))
            at("POST", "chat", "stop") -> {
                u.chats[c.json().s("taskId").orEmpty()]?.takeIf { !it.settled }?.let { finish(u, it, it.final) }
                ok()
            }
            at("POST", "documents") -> upload(u, c)
            at("GET", "documents") -> {
                val cid = c.query["conversationId"]
                val list = u.docs.values.filter { cid == null || it.conv.id == cid }.reversed()
                list.forEach { it.job?.tick() }
                settle(u)
                json(200, obj("documents" to list.map { it.json() }))
            }
            at("GET", "documents", "*") -> doc(u, r[1]).let { d -> observe(u, d); json(200, obj("document" to d.json())) }
            at("GET", "documents", "*", "file") -> file(u, doc(u, r[1]), c.query["taskId"])
            at("DELETE", "documents", "*") -> { u.docs.remove(doc(u, r[1]).id); ok() }
            at("PATCH", "documents", "*") -> { doc(u, r[1]).chat = c.json().b("chatEnabled") ?: fail(400, "缺少 chatEnabled"); ok() }
            at("GET", "reports", "qa") -> json(200, obj("messages" to doc(u, c.q("documentId")).qa.map {
                obj("id" to it.id, "role" to it.role, "parts" to listOf(obj("type" to "text", "text" to it.text)))
            }))
            at("GET", "reports", "versions") -> doc(u, c.q("documentId")).let { d ->
                json(200, obj("versions" to d.versions.map { v ->
                    obj("taskId" to v.taskId, "version" to v.n, "title" to v.title, "completedAt" to v.at,
                        "bytes" to v.md.toByteArray().size.toLong(), "isCurrent" to (v === d.versions.last()))
                }, "currentTaskId" to d.versions.lastOrNull()?.taskId))
            }
            at("GET", "reports", "progress") -> doc(u, c.q("documentId")).let { d ->
                observe(u, d)
                json(200, obj("docStatus" to d.status, "taskStatus" to (d.job?.status("done") ?: if (d.error != null) "failed" else "done"),
                    "partial" to (d.job?.shown ?: "")))
            }
            at("GET", "reports", "citations") -> doc(u, c.q("documentId")).let { d ->
                val t = c.query["taskId"]
                val items = (d.versions.firstOrNull { it.taskId == t } ?: d.versions.lastOrNull())?.cites.orEmpty()
                val n = items.size
                json(200, obj("citations" to obj("items" to items, "meta" to obj(
                    "v" to 1, "total" to n, "anchored" to n, "cited" to n, "citedVerified" to n, "inline" to n, "table" to 0,
                ))))
            }
            at("POST", "reports", "revise") -> revise(u, c.json())
            at("POST", "reports", "share") -> { doc(u, c.json().req("documentId")); share() }
            at("POST", "research", "start") -> research(u, c.json())
            at("POST", "earnings", "start") -> earnings(u, c.json())
            at("POST", "screen", "start") -> startScreen(u, c.json())
            at("GET", "screen", "list") -> screens(u, c.query["taskId"])
            at("DELETE", "screen", "list") -> { u.screens.remove(c.q("taskId")) ?: fail(404, "任务不存在"); ok() }
            at("GET", "industries") -> json(200, obj("industries" to u.industries.values.map { it.json() }))
            at("POST", "industries") -> createIndustry(u, c.json())
            at("DELETE", "industries") -> { u.industries.remove(c.q("id")) ?: fail(404, "行业不存在"); ok() }
            at("GET", "industries", "workbench") -> (u.industries[c.q("id")] ?: fail(404, "行业不存在")).let {
                json(200, obj("industry" to it.json(), "conversationId" to it.conv.id))
            }
            at("GET", "billing", "balance") -> json(200, obj(
                "balance" to u.balance, "tier" to if (u.balance > 0) "paid" else "free", "purchasingPower" to u.balance / u.discount,
                "discount" to u.discount, "enforce" to false, "discountChanged" to (u.notified != u.discount), "notifiedDiscount" to u.notified,
            ))
            at("POST", "billing", "ls", "checkout") -> c.json().s("variantId")?.trim().orEmpty().let { v ->
                if (v.isEmpty()) json(400, obj("error" to "缺少 variantId"))
                else json(200, obj("url" to "https://pay.invest.example/checkout/${uuid()}?variant=" + URLEncoder.encode(v, "UTF-8")))
            }
            at("POST", "billing", "discount", "ack") -> { u.notified = u.discount; ok() }
            at("GET", "usage") -> usage(u)
            at("GET", "me", "preferences") -> json(200, obj("preferences" to obj("digestFeed" to u.digestFeed)))
            at("PATCH", "me", "preferences") -> c.json().let { b ->
                u.digestFeed = b.b("digestFeed") ?: (b.values.singleOrNull() as? JsonPrimitive)?.booleanOrNull ?: fail(400, "缺少 digestFeed")
                ok()
            }
            else -> err(404, "未找到")
        }
    }

    // ---- account ----

    private fun signup(b: JsonObject): Res {
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val pw = b.s("password").orEmpty()
        val code = b.s("inviteCode")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val error = when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "邮箱格式不正确"
            pw.length < 8 -> "密码至少 8 位"
            code != null && code !in invites -> "邀请码无效"
            email in users -> "该邮箱已注册"
            else -> null
        }
        if (error != null) return json(400, obj("ok" to false, "error" to error))
        // New users get 7 折 on top-ups (LoginScreen), announced once until acked.
        addUser(email, pw, emptyList()).apply { discount = 0.7; notified = null }
        return json(200, obj("ok" to true))
    }

    // ---- watchlist ----

    private fun addTicker(u: User, symbol: String, name: String?) {
        val m = Regex("(?i)^(us|hk|sh|sz|bj)\\.([a-z0-9.\\-]+)$").find(symbol.trim()) ?: fail(400, "代码格式不正确")
        val raw = m.groupValues[1].lowercase() + "." + m.groupValues[2].uppercase()
        val sym = market.find(raw)
        val id = sym?.symbol ?: raw
        if (u.tickers.none { it.symbol == id }) u.tickers += Tick(uuid(), id, name ?: sym?.name)
    }

    private fun ticker(u: User, id: String) = u.tickers.firstOrNull { it.id == id } ?: fail(404, "自选中没有该标的")

    private fun tickerConv(u: User, t: Tick) =
        u.symbolConv.getOrPut(t.symbol) { u.conv("ticker", market.find(t.symbol)?.label ?: t.symbol, t.symbol) }

    private fun tickerJson(u: User, t: Tick): JsonObject {
        val s = market.find(t.symbol)
        return obj(
            "id" to t.id, "symbol" to t.symbol, "name" to t.name, "name_en" to s?.en, "created_at" to t.created,
            "pinned_at" to t.pinnedAt, "heat" to (u.symbolConv[t.symbol]?.msgs?.size ?: 0),
            "industry_group" to s?.group, "industry_group_zh" to s?.groupZh, "industry_group_en" to s?.groupEn,
        )
    }

    private fun prices(c: Call): Res {
        val s = market.find(c.q("symbol")) ?: fail(404, "暂无该标的行情")
        return json(200, obj(
            "quote" to obj("price" to s.price, "change" to Math.round(s.change * 10000) / 10000.0, "changePct" to r2(s.pct)),
            "history" to s.candles(c.query["days"]?.toIntOrNull() ?: 260).map { (d, v) -> obj("date" to d, "close" to v) },
        ))
    }

    // ---- conversations and chat ----

    private fun conv(u: User, id: String) = u.convs[id] ?: fail(404, "对话不存在")

    private fun exportMd(cv: Conv) = buildString {
        append("# ").append(cv.title).append("\n\n")
        cv.msgs.forEach { append(if (it.role == "user") "**提问**" else "**回答**").append("（${it.at}）\n\n").append(it.text).append("\n\n") }
    }

    /** A share link's token; the share pages are app.example's web, which the app only links to. */
    private fun share(): Res {
        val token = uuid().replace("-", "")
        return json(200, obj("token" to token, "expiresAt" to Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()))
    }

    /** What a reply is about: the conversation's ticker, symbols the text names, an industry's members, else the watchlist. */
    private fun subjects(u: User, cv: Conv, text: String): List<Sym> {
        val own = listOfNotNull(cv.symbol?.let { market.find(it) })
        val industry = if (cv.kind == "industry") market.syms.filter { cv.title in it.groupZh || it.groupZh.take(2) in cv.title } else emptyList()
        return (own + market.mentioned(text) + industry).distinct().ifEmpty { u.tickers.mapNotNull { market.find(it.symbol) }.take(3) }.take(5)
    }

    private fun job(d: Draft, title: String = "", input: Int = 0) = Job(d, taskPolls, taskMillis, title, input)

    private fun send(u: User, b: JsonObject): Res {
        val cv = conv(u, b.req("conversationId"))
        val text = b.s("text")?.trim().orEmpty().ifEmpty { fail(400, "请输入问题") }
        val qa = b.s("documentId")?.let { doc(u, it) }
        val atts = b.list("attachmentDocIds").mapNotNull { u.docs[it] }
        val thread = qa?.qa ?: cv.msgs
        val turns = thread.size
        thread += Msg(uuid(), "user", text)
        val refs = (atts + u.docs.values.filter { it.conv === cv && it.chat && it !== qa }).distinct()
        val answer = writer.reply(text, subjects(u, cv, text), refs, qa, turns)
        val t = ChatTask(uuid(), thread, job(Draft(answer), input = text.length + refs.sumOf { it.size.toInt() }))
        u.chats[t.id] = t
        return json(200, obj("taskId" to t.id))
    }

    private fun poll(u: User, id: String): Res {
        val t = u.chats[id] ?: return json(200, obj("status" to "failed", "error" to "任务不存在或已过期"))
        t.job.tick()
        settle(u)
        return json(200, when {
            !t.settled -> obj("status" to t.job.status("done"), "text" to t.job.shown.also { t.final = it })
            t.msgId == null -> obj("status" to "failed", "error" to "回答已停止")
            else -> obj("status" to "done", "text" to t.final, "messageId" to t.msgId)
        })
    }

    /** A reply ends (done, or stopped with the text sent so far): the assistant message joins the thread. */
    private fun finish(u: User, t: ChatTask, text: String = t.job.draft.md) {
        t.final = text
        if (t.final.isNotEmpty()) Msg(uuid(), "assistant", t.final).let { t.thread += it; t.msgId = it.id }
        t.settled = true
        use(u, "chat", t.job.input, t.final.length)
    }

    private fun use(u: User, kind: String, input: Int, output: Int) {
        u.usage += Use(kind, input / 2L + 1, output / 2L + 1)
    }

    /** Completes every task of [u] that has reached its end. */
    private fun settle(u: User) {
        u.chats.values.filter { !it.settled && it.job.done }.forEach { finish(u, it) }
        for (d in u.docs.values) {
            val j = d.job?.takeIf { it.done } ?: continue
            d.job = null
            d.error = j.draft.error
            if (j.draft.error == null) {
                val v = Version(j.id, d.versions.size + 1, j.title, j.draft.md, j.draft.cites)
                d.versions += v
                if (d.template == "xdigest") d.conv.msgs += Msg(uuid(), "assistant",
                    "新的 X 动态日报：[${d.name}](aya-doc://${d.id})\n\n" + v.md.lines().filter { it.startsWith("- ") }.take(2).joinToString("\n"))
            }
            use(u, d.template ?: "research", j.input, j.draft.md.length)
        }
        u.screens.values.filter { it.completed == null && it.job.done }.forEach {
            it.completed = now()
            use(u, "screen", it.query.length, it.job.draft.md.length)
        }
    }

    // ---- documents and reports ----

    private fun doc(u: User, id: String) = u.docs[id] ?: fail(404, "文档不存在")

    private fun observe(u: User, d: Doc) {
        d.job?.tick()
        settle(u)
    }

    private fun upload(u: User, c: Call): Res {
        val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: String(c.body, 0, maxOf(0, indexOf(c.body, "\r\n".toByteArray(), 0)), Charsets.UTF_8).removePrefix("--")
        val parts = multipart(c.body, boundary)
        val file = parts["file"] ?: fail(400, "缺少文件")
        val cv = conv(u, parts["conversationId"]?.let { String(it.third, Charsets.UTF_8).trim() } ?: fail(400, "缺少 conversationId"))
        val d = Doc(uuid(), file.first ?: "file", file.second ?: "application/octet-stream", cv, "upload", null)
        d.bytes = file.third
        u.docs[d.id] = d
        return json(200, obj("document" to d.json()))
    }

    /** Parts of a multipart/form-data body by name: (filename, content type, bytes). */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Triple<String?, String?, ByteArray>> {
        val out = HashMap<String, Triple<String?, String?, ByteArray>>()
        val data = "\r\n".toByteArray() + body
        val delim = "\r\n--$boundary".toByteArray()
        var pos = indexOf(data, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 >= data.size || (data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte())) break
            val next = indexOf(data, delim, start)
            if (next < 0) break
            val part = data.copyOfRange(minOf(start + 2, next), next)
            val h = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (h >= 0) {
                val head = String(part, 0, h, Charsets.UTF_8)
                val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (name != null) out[name] = Triple(
                    Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                    Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim(),
                    part.copyOfRange(h + 4, part.size),
                )
            }
            pos = next
        }
        return out
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (k in b.indices) if (a[i + k] != b[k]) continue@outer
            return i
        }
        return -1
    }

    private fun file(u: User, d: Doc, taskId: String?): Res {
        if (d.source == "upload") return Res(200, d.mime, d.bytes)
        observe(u, d)
        val v = if (taskId != null) d.versions.firstOrNull { it.taskId == taskId } ?: fail(404, "版本不存在")
        else d.versions.lastOrNull() ?: fail(409, d.error ?: "生成中")
        return text("text/markdown", v.md)
    }

    private fun newReport(u: User, cv: Conv, name: String, template: String, ins: String?, input: Int, compose: (String?) -> Draft): Doc {
        val d = Doc(uuid(), name, "text/markdown", cv, "research", template)
        d.instructions = ins
        d.compose = compose
        d.job = job(compose(ins), "初版", input)
        u.docs[d.id] = d
        return d
    }

    private fun research(u: User, b: JsonObject): Res {
        val cv = conv(u, b.req("conversationId"))
        val topic = b.s("topic")?.trim().orEmpty().ifEmpty { fail(400, "请输入研究主题") }
        val template = b.s("template") ?: b.s("templateSlug") ?: "default"
        val ins = b.s("instructions")?.trim()?.takeIf { it.isNotEmpty() }
        val d = if (template == "xdigest") {
            val scope = b["xdigestScope"] as? JsonObject ?: fail(400, "缺少 xdigestScope")
            newReport(u, cv, "X 动态日报 · " + writer.scopeOf(scope).first, template, ins, topic.length) { i -> writer.digest(scope, i) }
        } else {
            newReport(u, cv, topic, template, ins, topic.length) { i -> writer.research(topic, i, subjects(u, cv, topic + " " + i.orEmpty())) }
        }
        return json(200, obj("id" to d.id))
    }

    private fun earnings(u: User, b: JsonObject): Res {
        val cv = conv(u, b.req("conversationId"))
        val symbol = b.req("symbol")
        val basis = b.s("compareBasis") ?: "qoq_yoy"
        val s = market.find(symbol)
        val ins = b.s("instructions")?.trim()?.takeIf { it.isNotEmpty() }
        val d = newReport(u, cv, "${s?.code ?: symbol.substringAfter('.')} 季报点评", "earnings", ins, symbol.length) { i ->
            writer.earnings(symbol, s, basis, i)
        }
        return json(200, obj("documentId" to d.id))
    }

    private fun revise(u: User, b: JsonObject): Res {
        val d = doc(u, b.req("documentId"))
        val ins = b.s("instruction")?.trim().orEmpty()
        if (ins.length < 2) fail(400, "修订要求至少 2 个字")
        if (d.versions.isEmpty() || d.job != null) fail(409, "报告尚未完成，暂不能修订")
        d.instructions = listOfNotNull(d.instructions, ins).joinToString("；")
        val j = job(d.compose(d.instructions), "修订：$ins", ins.length + d.size.toInt())
        d.job = j
        return json(200, obj("taskId" to j.id, "version" to d.versions.size + 1))
    }

    // ---- screener, industries, usage ----

    private fun startScreen(u: User, b: JsonObject): Res {
        val q = b.s("query")?.trim().orEmpty()
        if (q.length < 4) fail(400, "选股条件至少 4 个字")
        val depth = b.s("depth") ?: "fast"
        val (draft, results) = writer.screen(q, depth)
        val s = Screen(uuid(), q, depth, job(draft, input = q.length), results)
        u.screens[s.id] = s
        return json(200, obj("taskId" to s.id))
    }

    private fun screens(u: User, id: String?): Res {
        if (id == null) return json(200, obj("tasks" to u.screens.values.reversed().map { screenJson(it) }))
        val s = u.screens[id] ?: return json(200, obj("task" to obj("id" to id, "status" to "failed", "error" to "任务不存在")))
        s.job.tick()
        settle(u)
        return json(200, obj("task" to screenJson(s)))
    }

    private fun screenJson(s: Screen): JsonObject {
        val st = s.job.status("done")
        val done = st == "done"
        return obj(
            "id" to s.id, "topic" to s.query, "plan_title" to "选股：${s.query}", "status" to st,
            "error" to s.job.draft.error?.takeIf { st == "failed" }, "partial_text" to s.job.shown,
            "report_md" to s.job.draft.md.takeIf { done }, "screen_results" to s.results.takeIf { done },
            "result_count" to s.results.size.takeIf { done }, "created_at" to s.created, "completed_at" to s.completed,
        )
    }

    private fun createIndustry(u: User, b: JsonObject): Res {
        val name = (b.s("name") ?: (b.values.singleOrNull() as? JsonPrimitive)?.takeIf { it.isString }?.content)?.trim().orEmpty()
        if (name.length < 2) fail(400, "行业名称至少 2 个字")
        if (u.industries.values.any { it.name == name }) fail(409, "该行业已存在")
        val i = Industry(uuid(), name, u.conv("industry", name))
        u.industries[i.id] = i
        return json(200, obj("industry" to i.json()))
    }

    private fun usage(u: User): Res {
        val month = YearMonth.now(ZoneOffset.UTC).toString()
        val m = u.usage.filter { it.at.startsWith(month) }
        return json(200, obj(
            "usage" to obj(
                "monthInputTokens" to m.sumOf { it.input }, "monthOutputTokens" to m.sumOf { it.output },
                "monthTotalTokens" to m.sumOf { it.input + it.output }, "monthCalls" to m.size.toLong(), "daily" to emptyList<Any>(),
            ),
            "recent" to u.usage.reversed().take(50).map {
                obj("created_at" to it.at, "kind" to it.kind, "model" to "aya-stub", "total_tokens" to it.input + it.output)
            },
        ))
    }
}
