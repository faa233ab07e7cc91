// Stand-in of the app's web API for tests and runs: a MockWebServer on loopback that answers every
// endpoint of RemOnlineService from the data in stubs/server/data.json (tokens, config, version,
// employees, cash boxes, reviews, daily report, devices, two-factor answers).
package apistub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.roundToLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** One answer to a two-factor push; [path] is "two-factor/confirm" or "two-factor/update". */
data class TwoFactorAnswer(val path: String, val accepted: Boolean, val enabled: Boolean?, val otp: String)

class ApiStandIn(dataFile: File = File("stubs/server/data.json")) {
    val data: StandInData = StandInData.load(dataFile)
    val server = MockWebServer()
    /** Path under api/ (e.g. "cashboxes") -> HTTP status it answers with instead, body {"message":"Server error"}. */
    val failures: MutableMap<String, Int> = ConcurrentHashMap()
    val deviceTokens: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    val twoFactorAnswers: MutableList<TwoFactorAnswer> = Collections.synchronizedList(mutableListOf())
    /** How long a token refresh takes to answer, as a slow network would. */
    @Volatile var refreshDelayMs = 0L
    /** Every request received, in order (the server's takeRequest() works too). */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    lateinit var baseUrl: String
        private set

    private class Session(val userId: Int, val access: String, val refresh: String, var accessTill: Long, var refreshTill: Long)

    private val sessions = mutableListOf<Session>()
    private val gson = GsonBuilder().serializeNulls().create()
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    private val routes: Map<String, (RecordedRequest, User) -> MockResponse> = mapOf(
        "GET config" to { _, user -> json(config(user)) },
        "GET version" to { r, _ -> version(r) },
        "GET employees" to { _, _ -> json(mapOf("data" to data.employees)) },
        "GET employees/entrances" to { _, _ -> json(mapOf("data" to entrances())) },
        "GET cashboxes" to { _, _ -> json(data.cashboxes) },
        "GET reviews" to { r, _ -> json(reviews(r)) },
        "GET reports/daily" to { r, _ -> json(report(r)) },
        "POST devices/register" to { r, _ -> deviceTokens += body(r).str("token")!!; MockResponse() },
        "POST devices/unregister" to { r, _ -> deviceTokens -= body(r).str("token")!!; MockResponse() },
        "POST two-factor/confirm" to { r, _ -> twoFactor(r, "two-factor/confirm") },
        "POST two-factor/update" to { r, _ -> twoFactor(r, "two-factor/update") }
    )

    /** Starts on 127.0.0.1 on a free port; returns the base URL, ending in "/api/". */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/api/"
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    /** Every access token issued so far expires; refresh tokens still work. */
    fun expireAccessTokens() = synchronized(this) { sessions.forEach { it.accessTill = 0 } }

    fun expireAllTokens() = synchronized(this) { sessions.forEach { it.accessTill = 0; it.refreshTill = 0 } }

    @Synchronized
    private fun answer(r: RecordedRequest): MockResponse {
        requests += r
        val fullPath = r.requestUrl?.encodedPath ?: ""
        if (!fullPath.startsWith("/api/")) return error(404, "Not found")
        val path = fullPath.removePrefix("/api/")
        failures[path]?.let { return error(it, "Server error") }
        return try {
            when (val key = "${r.method} $path") {
                "POST auth/login" -> body(r).let { b ->
                    data.users.find { it.email.equals(b.str("login"), true) && it.password == b.str("password") }
                        ?.let { signIn(it) } ?: error(400, "Wrong login or password")
                }
                "POST auth/login/qr" -> data.qrLogins[body(r).str("uuid")]
                    ?.let { id -> data.users.find { it.id == id } }
                    ?.let { signIn(it) } ?: error(400, "Unknown or outdated QR code")
                "POST auth/refresh" -> refresh(body(r).str("refreshToken"))
                else -> {
                    Regex("GET avatar/(\\d+)\\.png").matchEntire(key)?.let { m ->
                        return data.users.find { it.id == m.groupValues[1].toInt() }
                            ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(it.id))) }
                            ?: error(404, "Not found")
                    }
                    val route = routes[key] ?: return error(404, "Not found")
                    val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
                    val session = sessions.find { it.access == token && it.accessTill > System.currentTimeMillis() }
                    val user = session?.let { s -> data.users.find { it.id == s.userId } }
                        ?: return error(401, "Invalid or expired access token")
                    route(r, user)
                }
            }
        } catch (e: Exception) {
            error(400, "Bad request: $e")
        }
    }

    private fun signIn(user: User): MockResponse {
        val now = System.currentTimeMillis()
        val s = Session(user.id, newToken(), newToken(), now + data.accessTokenMinutes * 60_000, now + data.refreshTokenDays * DAY)
        sessions += s
        return json(mapOf("accessToken" to s.access, "refreshToken" to s.refresh))
    }

    private fun refresh(token: String?): MockResponse {
        val s = sessions.find { it.refresh == token && it.refreshTill > System.currentTimeMillis() }
            ?: return error(400, "Invalid or expired refresh token")
        sessions -= s
        return signIn(data.users.find { it.id == s.userId } ?: return error(400, "Unknown user"))
            .setHeadersDelay(refreshDelayMs, TimeUnit.MILLISECONDS)
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun config(user: User): Any {
        val c = data.company
        val now = System.currentTimeMillis()
        return mapOf(
            "company" to mapOf(
                "license" to mapOf(
                    "activeTill" to now - c.activeTillDaysAgo.coerceAtLeast(1) * DAY,
                    "paidTill" to now - c.paidTillDaysAgo.coerceAtLeast(1) * DAY
                ),
                "dateFormat" to c.dateFormat, "timeFormat" to c.timeFormat, "phoneMask" to c.phoneMask,
                "weekStart" to c.weekStart, "rankSep" to c.rankSep, "decimalSep" to c.decimalSep,
                "currencySymbol" to c.currencySymbol, "currencySymbolLeft" to c.currencySymbolLeft,
                "rankType" to c.rankType, "branches" to c.branches, "orderTypes" to c.orderTypes
            ),
            "user" to mapOf(
                "id" to user.id, "avatarUrl" to "${baseUrl}avatar/${user.id}.png", "name" to user.name,
                "email" to user.email, "phone" to user.phone, "permissions" to user.permissions
            )
        )
    }

    private fun version(r: RecordedRequest): MockResponse {
        val client = r.getHeader("X-Client-Agent")?.substringAfterLast('/') ?: "0"
        if (compareVersions(client, data.version.lowest) < 0) {
            return error(409, "Version $client is no longer supported, please update the app")
        }
        return json(mapOf("isUpdateAvailable" to (compareVersions(data.version.newest, client) > 0)))
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    private fun entrances() = data.signIns.groupBy { it.employeeId }.values.map { list ->
        val last = list.maxBy { it.at.instant() }
        mapOf("employeeId" to last.employeeId, "createdAt" to iso.format(last.at.instant()), "ip" to last.ip)
    }

    private fun reviews(r: RecordedRequest): Any {
        val url = r.requestUrl!!
        val start = Instant.parse(url.queryParameter("start")!!)
        val end = Instant.parse(url.queryParameter("end")!!)
        val branches = ids(url.queryParameter("branches"))
        val markFrom = url.queryParameter("mark_from")?.toInt() ?: Int.MIN_VALUE
        val markTo = url.queryParameter("mark_to")?.toInt() ?: Int.MAX_VALUE
        val page = (url.queryParameter("page")?.toInt() ?: 1).coerceAtLeast(1)
        val size = (url.queryParameter("page_size")?.toInt() ?: 20).coerceAtLeast(1)
        val names = data.company.branches.associate { it.id to it.name }
        val found = data.reviewList().filter {
            it.at in start..end && (branches.isEmpty() || it.branchId in branches) && it.mark in markFrom..markTo
        }.sortedByDescending { it.at }
        return mapOf("page" to page, "count" to found.size, "data" to found.drop((page - 1) * size).take(size).map {
            mapOf("id" to it.id, "createdAt" to iso.format(it.at), "clientName" to it.clientName, "mark" to it.mark,
                "comment" to it.comment, "branchName" to names[it.branchId])
        })
    }

    private fun report(r: RecordedRequest): Any {
        val url = r.requestUrl!!
        val range = Instant.parse(url.queryParameter("start")!!)..Instant.parse(url.queryParameter("end")!!)
        val asked = ids(url.queryParameter("branches"))
        val types = ids(url.queryParameter("order_types"))
        val orders = data.orders.filter { types.isEmpty() || it.orderTypeId in types }.associateBy { it.id }
        return mapOf("branches" to data.company.branches.filter { asked.isEmpty() || it.id in asked }.map { b ->
            val own = orders.values.filter { it.branchId == b.id }
            val paid = data.payments.filter { orders[it.orderId]?.branchId == b.id && it.at.instant() in range }.map { it.amount }
            mapOf(
                "id" to b.id, "name" to b.name,
                "ordersReceived" to own.count { it.createdAt.instant() in range },
                "ordersClosed" to own.count { it.closedAt?.instant()?.let { t -> t in range } == true },
                "income" to money(paid.filter { it > 0 }.sum()),
                "outcome" to money(-paid.filter { it < 0 }.sum())
            )
        })
    }

    private fun twoFactor(r: RecordedRequest, path: String): MockResponse {
        val b = body(r)
        val otp = b.str("otp")
        if (otp.isNullOrEmpty()) return error(400, "Empty one-time password")
        twoFactorAnswers += TwoFactorAnswer(path, b.get("accepted").asBoolean, b.str("enabled")?.toBooleanStrict(), otp)
        return MockResponse()
    }

    /** "[1, 2]" -> [1, 2]; null or "[]" -> empty (= all). */
    private fun ids(s: String?): List<Int> =
        s?.trim()?.removePrefix("[")?.removeSuffix("]")?.split(',')?.mapNotNull { it.trim().takeIf(String::isNotEmpty)?.toInt() }
            ?: emptyList()

    private fun money(x: Double) = (x * 100).roundToLong() / 100.0

    private fun body(r: RecordedRequest): JsonObject = JsonParser.parseString(r.body.clone().readUtf8()).asJsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** An empty reason phrase, so the app reads the body's message. */
    private fun error(code: Int, message: String) = MockResponse().setStatus("HTTP/1.1 $code ")
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("message" to message)))

    /** A 32x32 PNG in one colour chosen by [id]. */
    private fun png(id: Int): ByteArray {
        val w = 32
        val rgb = listOf(0x2196F3, 0x4CAF50, 0xFF9800, 0x9C27B0)[id.mod(4)]
        val row = byteArrayOf(0) + ByteArray(w * 3) { (rgb shr (16 - 8 * (it % 3)) and 0xFF).toByte() }
        val raw = ByteArray(w * row.size) { row[it % row.size] }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw) } }.toByteArray()
        fun chunk(type: String, d: ByteArray): ByteArray {
            val crc = CRC32().apply { update(type.toByteArray()); update(d) }.value.toInt()
            return ByteBuffer.allocate(12 + d.size).putInt(d.size).put(type.toByteArray()).put(d).putInt(crc).array()
        }
        val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(w).put(8).put(2).put(0).put(0).put(0).array()
        return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) +
            chunk("IHDR", ihdr) + chunk("IDAT", idat) + chunk("IEND", ByteArray(0))
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
