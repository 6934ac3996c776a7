// Stand-in for the CRM's authenticator API, which cannot be had here, and for the CRM's own side
// of it: its users (crm-users.csv), the emailed pairing codes (printed), website logins waiting
// for the phone, and unpairing a device. Start: java ... stubs.StubCrmKt [port], on 127.0.0.1.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class StubCrm(usersFile: File = File("stubs/crm-users.csv")) {
    class User(val key: String, val account: String, val mobile: String, val secret: String,
               val email: String, val name: String, val type: String)

    private class Pairing(val user: User, var code: String)

    private val users = usersFile.readLines().drop(1).filter { it.isNotBlank() }
        .map { it.split(",").let { f -> User(f[0], f[1], f[2], f[3], f[4], f[5], f[6]) } }
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val devices = ConcurrentHashMap<String, User>()
    private val random = SecureRandom()
    private val gson = Gson()
    private lateinit var server: HttpServer

    /** The last code emailed to each address. */
    val outbox = ConcurrentHashMap<String, String>()

    /** Each account's latest website login: waiting, approved or declined. */
    val logins = ConcurrentHashMap<String, String>()

    val url get() = "http://localhost:${server.address.port}/"

    fun start(port: Int): StubCrm {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            @Suppress("UNCHECKED_CAST")
            val body = gson.fromJson(ex.requestBody.reader().readText(), Map::class.java) as Map<String, Any?>? ?: emptyMap()
            val (status, reply) = handle(body, ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            val bytes = gson.toJson(reply).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** One request; the body's action says what is asked. Returns the HTTP status and the reply. */
    fun handle(body: Map<String, Any?>, bearer: String?): Pair<Int, Map<String, Any?>> {
        fun arg(name: String) = body[name]?.toString()?.trim().orEmpty()
        fun fail(error: String) = 200 to mapOf("ok" to false, "error" to error)
        fun sent(p: Pairing, vararg more: Pair<String, Any?>) =
            200 to mapOf("ok" to true, "pending" to true, "email_hint" to hint(p.user.email), *more)
        val account = users.find { it.account == arg("account") || it.mobile == arg("account") }
        return when (arg("action")) {
            "pair" -> {
                if (account == null || account.secret != arg("password")) return fail("Wrong account or password.")
                val token = token()
                val p = Pairing(account, email(account))
                pairings[token] = p
                sent(p, "pair_token" to token)
            }
            "pair_resend" -> {
                val p = pairings[arg("pair_token")] ?: return fail("No pairing is under way.")
                p.code = email(p.user)
                sent(p)
            }
            "pair_confirm" -> {
                val p = pairings[arg("pair_token")] ?: return fail("No pairing is under way.")
                if (p.code != arg("code")) return fail("Wrong code.")
                pairings.remove(arg("pair_token"))
                val device = token()
                devices[device] = p.user
                200 to mapOf("ok" to true, "device_token" to device, "display_name" to p.user.name,
                    "user_key" to p.user.key, "user_type" to p.user.type)
            }
            "ping", "approve", "deny" -> {
                val user = bearer?.let { devices[it] }
                    ?: return 401 to mapOf("ok" to false, "revoked" to true, "error" to "Unknown device.")
                when {
                    arg("action") == "ping" -> 200 to mapOf("ok" to true, "display_name" to user.name,
                        "waiting" to (logins[user.account] == "waiting"))
                    logins[user.account] != "waiting" -> fail("No login is waiting.")
                    else -> {
                        logins[user.account] = if (arg("action") == "approve") "approved" else "declined"
                        200 to mapOf("ok" to true)
                    }
                }
            }
            // The CRM's own side.
            "web_login" -> {
                account ?: return fail("Unknown account.")
                logins[account.account] = "waiting"
                200 to mapOf("ok" to true)
            }
            "login_status" -> 200 to mapOf("ok" to true, "status" to account?.let { logins[it.account] })
            "unpair_device" -> {
                devices.values.removeIf { it.account == account?.account }
                200 to mapOf("ok" to true)
            }
            else -> fail("Unknown action.")
        }
    }

    private fun token() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun email(user: User): String {
        val code = "%04d".format(random.nextInt(10000))
        outbox[user.email] = code
        println("Email to ${user.email}: your pairing code is $code")
        return code
    }

    private fun hint(email: String) = email.first() + "***" + email.substring(email.indexOf('@'))
}

fun main(args: Array<String>) {
    val crm = StubCrm().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in CRM on ${crm.url}")
}
