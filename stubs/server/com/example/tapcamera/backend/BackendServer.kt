// Stand-in for the app's backend (the real API host can't be had here), for the tests and stubs/start.
// A JDK HttpServer on 127.0.0.1 serving the JSON API the app's Retrofit service calls (answers
// {"code","msg","data"}, always HTTP 200), placeholder PNGs for icons and frames (/img/<name>.png),
// rendered uploads (/result/<n>.jpg) and tiny link pages (/page/<name>.html). Its data comes from
// backend-data.json, where "{base}" stands for the server's own URL; all state is in memory.
package com.example.tapcamera.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.random.Random

class BackendServer private constructor(private val http: HttpServer) {
    data class Event(val userId: String?, val a: String, val type: String, val name: String, val desc: String)
    data class Upload(val userId: String, val code: String, val id: String, val url: String?)
    private class Det(val category: String, val id: String, val isVip: Boolean, val effect: String)

    val baseUrl = "http://127.0.0.1:${http.address.port}"
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val data = BackendServer::class.java.getResourceAsStream("/backend-data.json")!!.reader()
        .use { gson.fromJson(it, JsonObject::class.java) }
    private val dets = HashMap<String, Det>()
    private val members: MutableMap<String, String> = ConcurrentHashMap()
    private val codes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, String>()
    private val results = CopyOnWriteArrayList<ByteArray>()
    private val eventLog = CopyOnWriteArrayList<Event>()
    private val feedbackLog = CopyOnWriteArrayList<String>()
    private val uploadLog = CopyOnWriteArrayList<Upload>()
    val events: List<Event> get() = eventLog
    val feedbacks: List<String> get() = feedbackLog
    /** Accepted uploads: 封面 ones (url null) and rendered ones. */
    val uploads: List<Upload> get() = uploadLog

    init {
        for (c in data["categories"].asJsonArray) for (t in c.asJsonObject["types"].asJsonArray)
            for (d in t.asJsonObject["details"].asJsonArray) {
                val o = d.asJsonObject
                dets[o["code"].asString] = Det(c.asJsonObject["categoryName"].asString, o["id"].asString,
                    o["isVip"].asBoolean, o.remove("effect")?.asString ?: "")
            }
    }

    /** Makes the user a member (a purchase; no HTTP endpoint grants this). */
    fun makeMember(userId: String, expireDate: String) { members[userId] = expireDate }

    /** The last code sent to this phone, as the SMS would have carried it. */
    fun codeFor(phone: String): String? = codes[phone]

    fun stop() = http.stop(0)

    /** While set, every request fails (503), as with no network. */
    @Volatile var offline = false

    private fun handle(ex: HttpExchange) {
        try {
            if (offline) return ex.sendResponseHeaders(503, -1)
            val path = ex.requestURI.path.trimStart('/')
            val user = ex.requestHeaders.getFirst("u_userId") ?: "0"
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val f = form(ex.requestURI.rawQuery) +
                if (type.startsWith("application/x-www-form-urlencoded")) form(String(body)) else emptyMap()
            println("[backend] ${ex.requestMethod} /$path u_userId=$user")
            when {
                path == "app/info" -> ok(ex, data["app"].asJsonObject.deepCopy().apply { addProperty("popPage", user !in members) })
                path == "user/myInfo" -> ok(ex, mapOf("memberStatus" to (user in members), "expireDate" to (members[user] ?: "")))
                path == "category/list" -> ok(ex, data["categories"])
                path == "payment/list" -> ok(ex, data["payments"])
                path == "image/upload" -> upload(ex, user, multipart(type, body))
                path == "user/feedback" -> {
                    val c = f["content"].orEmpty().trim()
                    if (c.isEmpty()) reply(ex, 400, "反馈内容不能为空") else { feedbackLog += c; ok(ex, null, "感谢您的反馈") }
                }
                path == "user/sendCode" -> {
                    val p = f["phone"].orEmpty()
                    if (!p.matches(Regex("\\d{11}"))) reply(ex, 400, "请输入11位手机号")
                    else {
                        val c = Random.nextInt(100000, 1000000).toString()
                        codes[p] = c
                        println("[短信] 发送到 $p 的验证码: $c")
                        ok(ex, null, "验证码已发送")
                    }
                }
                path == "user/login" -> {
                    val p = f["phone"].orEmpty()
                    if (f["code"] != null && codes[p] == f["code"]) ok(ex, users.getOrPut(p) { (10001 + users.size).toString() }, "登录成功")
                    else reply(ex, 401, "验证码错误")
                }
                path == "event/save" -> {
                    eventLog += Event(ex.requestHeaders.getFirst("u_userId"), f["a"].orEmpty(), f["type"].orEmpty(), f["name"].orEmpty(), f["desc"].orEmpty())
                    ok(ex, null)
                }
                path.startsWith("img/") && path.endsWith(".png") -> send(ex, 200, "image/png", png(path.substring(4, path.length - 4)))
                path.startsWith("result/") -> results.getOrNull(path.substring(7).removeSuffix(".jpg").toIntOrNull() ?: -1)
                    ?.let { send(ex, 200, "image/jpeg", it) } ?: notFound(ex)
                path.startsWith("page/") -> data["pages"].asJsonObject[path.substring(5).removeSuffix(".html")]?.asString?.let { t ->
                    val q = ex.requestURI.query?.replace("<", "&lt;")?.let { "<p>$it</p>" } ?: ""
                    send(ex, 200, "text/html; charset=utf-8",
                        "<html><head><meta charset=\"utf-8\"><title>$t</title></head><body><h1>$t</h1>$q</body></html>".toByteArray())
                } ?: notFound(ex)
                else -> notFound(ex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json; charset=utf-8", json(500, "服务器错误", null))
        } finally {
            ex.close()
        }
    }

    private fun upload(ex: HttpExchange, user: String, p: Map<String, ByteArray>) {
        val code = p["code"]?.let { String(it).trim().trim('"') } ?: ""
        val id = p["id"]?.let { String(it).trim().trim('"') } ?: ""
        val d = dets[code]?.takeIf { it.id == id } ?: return reply(ex, 404, "未找到该效果")
        if (d.category == "封面") {
            uploadLog += Upload(user, code, id, null)
            return ok(ex, null)
        }
        if (d.isVip && user !in members) return reply(ex, -3, "该效果为会员专享，开通会员后即可使用")
        val img = p["file"]?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return reply(ex, 400, "图片无法识别")
        val out = ByteArrayOutputStream()
        ImageIO.write(render(img, d.effect), "jpg", out)
        results += out.toByteArray()
        val url = "$baseUrl/result/${results.size - 1}.jpg"
        uploadLog += Upload(user, code, id, url)
        ok(ex, url)
    }

    /** Per-pixel effect: grey, sepia, invert, warm, cool, posterize or hue:<degrees>. */
    private fun render(src: BufferedImage, effect: String): BufferedImage {
        val out = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val hsb = FloatArray(3)
        for (y in 0 until src.height) for (x in 0 until src.width) {
            val p = src.getRGB(x, y)
            val r = p shr 16 and 255
            val g = p shr 8 and 255
            val b = p and 255
            out.setRGB(x, y, when {
                effect == "grey" -> ((r * 299 + g * 587 + b * 114) / 1000).let { rgb(it, it, it) }
                effect == "sepia" -> rgb((r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                    (r * 272 + g * 534 + b * 131) / 1000)
                effect == "invert" -> rgb(255 - r, 255 - g, 255 - b)
                effect == "warm" -> rgb(r + 40, g + 10, b - 40)
                effect == "cool" -> rgb(r - 40, g, b + 40)
                effect == "posterize" -> rgb(r / 64 * 85, g / 64 * 85, b / 64 * 85)
                effect.startsWith("hue:") -> {
                    Color.RGBtoHSB(r, g, b, hsb)
                    Color.HSBtoRGB(hsb[0] + effect.substring(4).toFloat() / 360f, hsb[1], hsb[2])
                }
                else -> p
            })
        }
        return out
    }

    private fun rgb(r: Int, g: Int, b: Int) = r.coerceIn(0, 255) shl 16 or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** A solid colour from the name; a name ending in "_f" (a frame) keeps only a border of it. */
    private fun png(name: String): ByteArray {
        val img = BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB)
        val c = name.hashCode() or (255 shl 24)
        for (y in 0 until 120) for (x in 0 until 120)
            if (!name.endsWith("_f") || minOf(x, y, 119 - x, 119 - y) < 12) img.setRGB(x, y, c)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** multipart/form-data parts by name (bytes kept 1:1 through ISO-8859-1). */
    private fun multipart(type: String, body: ByteArray): Map<String, ByteArray> {
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("\\bname=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.to(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "application/json; charset=utf-8", json(404, "未找到", null))

    private fun ok(ex: HttpExchange, data: Any?, msg: String = "成功") = reply(ex, 200, msg, data)

    private fun reply(ex: HttpExchange, code: Int, msg: String, data: Any? = null) =
        send(ex, 200, "application/json; charset=utf-8", json(code, msg, data))

    private fun json(code: Int, msg: String, data: Any?) =
        gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)).replace("{base}", baseUrl).toByteArray()

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0): BackendServer {
            System.setProperty("java.awt.headless", "true")
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            return BackendServer(http).also { s -> http.createContext("/") { s.handle(it) }; http.start() }
        }

        /** Runs it alone: prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) = println(start(args.firstOrNull()?.toInt() ?: 0).baseUrl)
    }
}
