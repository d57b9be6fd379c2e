/*
 * Part of the stand-in for the Repertoire JSON server (see ReplacementServer.kt): the in-memory
 * state, the JSON shapes the app parses (Musician, Piece, Post, Experience), the route table, and
 * the account, catalogue, repertoire and image routes.
 */
package app.repertoire.android.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

internal class User(val id: Long, var name: String, var email: String, var password: String, val created: Long, val invite: String) {
    var verified = false; var code: String? = null; var resetCode: String? = null
    var instrument = ""; var bio = ""; var region = ""; var public = true
    var avatar: ByteArray? = null; var avatarVersion: String? = null
    var banner: ByteArray? = null; var bannerVersion: String? = null; var bannerOpacity = 0.22
    var xp = 0; var redeemed = false; var credits = 0
    val prefs = linkedMapOf("notify_follows" to true, "notify_likes" to true, "show_own_posts" to true,
        "post_learning_updates" to true, "post_want_to_play_updates" to true)
    val saved = linkedMapOf<Long, Saved>()
}
/** One piece in a user's repertoire; order is the 1-based place inside its rating tier. */
internal class Saved(var status: String, var updated: Long) { var rating: String? = null; var order = 0L; var difficulty: Int? = null }
internal class Work(val id: Long, val title: String, val composer: String, val catalogue: String, val instrumentation: String)
internal class Activity(val id: Long, val user: Long, val piece: Long, val created: Long, val status: String? = null,
    val seconds: Long? = null, val note: String? = null, val mediaType: String? = null, val media: String? = null,
    val partners: List<String> = emptyList()) { val likes = mutableSetOf<Long>(); var shares = 0 }
internal class Comment(val id: Long, val post: Long, val user: Long, val body: String, val replyTo: Long?, val created: Long)
internal class Note(val id: Long, val user: Long, val actor: Long, val body: String, val created: Long) { var read = false }

internal class Store {
    var base = ""
    val outbox = CopyOnWriteArrayList<String>()
    val users = linkedMapOf<Long, User>()
    val tokens = HashMap<String, Long>()
    val pieces = linkedMapOf<Long, Work>()
    val scores = HashMap<Long, ByteArray>()
    /** Pairs of (follower, followed) and (blocker, blocked). */
    val follows = mutableSetOf<Pair<Long, Long>>()
    val blocks = mutableSetOf<Pair<Long, Long>>()
    val posts = linkedMapOf<Long, Activity>()
    val comments = mutableListOf<Comment>()
    val notes = mutableListOf<Note>()
    val reports = mutableListOf<JSONObject>()
    val sessions = mutableListOf<Session>()
    val presence = mutableListOf<Presence>()
    val invitations = mutableListOf<Invitation>()
    val weekly = HashMap<Pair<Long, Long>, Weekly>()
    val smart = HashMap<Pair<Long, Long>, JSONObject>()
    var generation = 0L
    private var nextId = 1L
    private val random = SecureRandom()
    fun id() = nextId++
    fun random(length: Int, alphabet: String) = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    init { seed() }

    fun dispatch(c: Call): Any {
        // The score file is fetched by a separate client without a token, like a CDN download.
        if (c.method == "GET" && c.segments.size == 3 && c.segments[0] == "files" && c.segments[1] == "scores")
            return scores.values.firstOrNull { "${sha(it)}.musicxml" == c.segments[2] }
                ?.let { Reply(200, it, "application/vnd.recordare.musicxml+xml") } ?: fail(404, "Not found.")
        when (c.route) {
            "GET health" -> return JSONObject().put("ok", true)
            "POST auth/signup" -> return signUp(c.body)
            "POST auth/login" -> return login(c.body)
            "POST auth/verify-email" -> return verify(c.body)
            "POST auth/resend-verification" -> { byEmail(c.body)?.takeIf { !it.verified }?.let { mail(it, false) }; return JSONObject() }
            // Unknown addresses get the same answer, so the form reveals no accounts.
            "POST auth/forgot-password" -> { byEmail(c.body)?.let { mail(it, true) }; return JSONObject() }
            "POST auth/reset-password" -> return resetPassword(c.body)
            "POST auth/demo" -> return session(users.values.firstOrNull { it.email == DEMO } ?: seedDemo())
        }
        val me = c.token?.let(tokens::get)?.let(users::get) ?: fail(401, "Your session has expired. Sign in again.")
        val b = c.body
        return when (c.route) {
            "POST auth/logout" -> { tokens.remove(c.token); JSONObject() }
            "GET me" -> musician(me, me)
            "PATCH me" -> editProfile(me, b)
            "DELETE me" -> { deleteUser(me); JSONObject() }
            "PUT me/avatar" -> { me.avatar = image(b.optString("avatar"), 256 * 1024); me.avatarVersion = "${id()}"; musician(me, me) }
            "PUT me/banner" -> { me.banner = image(b.optString("image"), 192 * 1024); me.bannerVersion = "${id()}"; opacity(me, b, false) }
            "PATCH me/banner" -> opacity(me, b, true)
            "DELETE me/banner" -> { me.banner = null; me.bannerVersion = null; musician(me, me) }
            "GET users/#/avatar" -> jpeg(users[c.ids[0]]?.avatar)
            "GET users/#/banner" -> jpeg(users[c.ids[0]]?.banner)
            "GET pieces" -> catalogue(c)
            "POST pieces" -> addPiece(b)
            "GET pieces/#/score" -> edition(c.ids[0])
            "GET repertoire" -> repertoire(me)
            "PUT repertoire/#" -> setStatus(me, work(c.ids[0]), b)
            "DELETE repertoire/#" -> { me.saved.remove(c.ids[0])?.rating?.let { renumber(me, it) }; JSONObject() }
            "PUT repertoire/#/rank" -> rank(me, work(c.ids[0]), b)
            else -> social(me, c) ?: practice(me, c) ?: fail(404, "Not found.")
        }
    }

    // --- JSON shapes -------------------------------------------------------------------------

    fun hidden(a: Long, b: Long) = (a to b) in blocks || (b to a) in blocks
    /** A private profile shows its pieces and posts only to its owner and followers. */
    fun open(owner: User, viewer: User) = owner.public || owner.id == viewer.id || (viewer.id to owner.id) in follows

    fun musician(u: User, viewer: User): JSONObject = JSONObject().put("id", u.id).put("name", u.name)
        .put("instrument", u.instrument).put("bio", u.bio).put("region", u.region).put("is_public", u.public)
        .put("is_following", (viewer.id to u.id) in follows)
        .put("followers", follows.count { it.second == u.id }).put("following", follows.count { it.first == u.id })
        .put("piece_count", if (open(u, viewer)) u.saved.size else null).put("social_unlocked", true)
        .put("avatar_version", u.avatarVersion).put("banner_version", u.bannerVersion).put("banner_opacity", u.bannerOpacity)
        .put("experience", experience(u.xp))

    /** Levels need 100 × level XP each, starting at level 1. */
    fun experience(xp: Int): JSONObject {
        var level = 1; var rest = xp
        while (rest >= 100 * level) { rest -= 100 * level; level++ }
        return JSONObject().put("xp", xp).put("level", level).put("level_xp", rest).put("next_level_xp", 100 * level)
    }

    /** A catalogue piece, with the owner's repertoire fields when the owner has saved it. */
    fun piece(p: Work, owner: User?): JSONObject {
        val json = JSONObject().put("id", p.id).put("title", p.title).put("composer", p.composer)
            .put("catalogue", p.catalogue).put("instrumentation", p.instrumentation)
        val saved = owner?.saved?.get(p.id) ?: return json
        json.put("status", saved.status).put("updated_at", saved.updated).put("difficulty", saved.difficulty)
            .put("practice_seconds", sessions.filter { it.user == owner.id && it.piece == p.id }.sumOf { it.seconds })
        if (saved.rating != null) json.put("played_rating", saved.rating).put("played_order", saved.order).put("score", score(owner, p.id))
        return json
    }

    /** Scores spread each tier evenly over its band, top of the tier first. */
    fun score(u: User, piece: Long): Double? {
        val saved = u.saved[piece] ?: return null
        val band = TIERS[saved.rating] ?: return null
        val size = u.saved.values.count { it.rating == saved.rating }
        val value = if (size <= 1) band.endInclusive else band.endInclusive - (band.endInclusive - band.start) * (saved.order - 1) / (size - 1)
        return (value * 10).roundToLong() / 10.0
    }

    fun post(p: Activity, viewer: User): JSONObject {
        val author = users.getValue(p.user)
        return JSONObject().put("id", p.id).put("user", musician(author, viewer)).put("piece", piece(pieces.getValue(p.piece), viewer))
            .put("status", p.status).put("created_at", p.created)
            .put("score", if (p.status == "played") score(author, p.piece) else null)
            .put("like_count", p.likes.size).put("is_liked", viewer.id in p.likes)
            .put("comment_count", comments.count { it.post == p.id && !hidden(viewer.id, it.user) })
            .put("practice_seconds", p.seconds).put("note", p.note).put("media_type", p.mediaType)
            .put("practice_partners", JSONArray(p.partners))
    }

    fun repertoire(u: User) = JSONArray(u.saved.keys.map { piece(pieces.getValue(it), u) })
    fun work(id: Long) = pieces[id] ?: fail(404, "This piece is not in the catalogue.")
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun notify(to: User, actor: User?, body: String) {
        if (actor?.id != to.id) notes += Note(id(), to.id, actor?.id ?: 0, body, now())
    }

    fun addPost(u: User, piece: Long, status: String? = null, seconds: Long? = null, note: String? = null,
        mediaType: String? = null, media: String? = null, partners: List<String> = emptyList(), at: Long = now()) =
        Activity(id(), u.id, piece, at, status, seconds, note, mediaType, media, partners).also { posts[it.id] = it }

    // --- accounts ----------------------------------------------------------------------------

    fun byEmail(body: JSONObject) = body.optString("email").trim().lowercase().let { email -> users.values.firstOrNull { it.email == email } }

    fun newUser(name: String, email: String, password: String, at: Long = now()) =
        User(id(), name, email, password, at, random(8, CODE_LETTERS)).also { users[it.id] = it }

    fun session(u: User): JSONObject {
        val token = random(40, "0123456789abcdef")
        tokens[token] = u.id
        return JSONObject().put("token", token).put("user", musician(u, u))
    }

    fun mail(u: User, reset: Boolean) {
        val code = random(6, "0123456789")
        if (reset) u.resetCode = code else u.code = code
        val line = "To ${u.email}: your Repertoire ${if (reset) "password reset" else "verification"} code is $code"
        outbox += line
        println("[mail] $line")
    }

    private fun signUp(b: JSONObject): JSONObject {
        val name = b.text("name") ?: fail(400, "Enter your name.")
        val email = b.optString("email").trim().lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "Enter a valid email address.")
        val password = b.optString("password")
        if (password.length < 8) fail(400, "Use at least 8 characters for your password.")
        val existing = byEmail(b)
        if (existing?.verified == true) fail(409, "An account with this email already exists. Sign in instead.")
        // An unverified account may sign up again, for example after a mistyped password.
        val u = existing?.also { it.name = name; it.password = password } ?: newUser(name, email, password)
        // An invite code from another musician credits them; a stale link's code is ignored.
        b.text("invite_code")?.let { code -> users.values.firstOrNull { it.invite.equals(code, true) && it.id != u.id } }
            ?.takeIf { !u.redeemed }?.let { credit(u, it) }
        mail(u, false)
        return JSONObject().put("verification_required", true).put("email", u.email)
    }

    fun credit(u: User, inviter: User) {
        u.redeemed = true; inviter.credits++
        notify(inviter, u, "joined Repertoire with your invite code.")
    }

    private fun login(b: JSONObject): JSONObject {
        val u = byEmail(b)?.takeIf { it.password == b.optString("password") } ?: fail(401, "The email or password is incorrect.")
        if (u.verified) return session(u)
        mail(u, false)
        return JSONObject().put("verification_required", true).put("email", u.email)
    }

    private fun verify(b: JSONObject): JSONObject {
        val u = byEmail(b)?.takeIf { it.code != null && it.code == b.text("code") }
            ?: fail(400, "That code is not correct. Check the email or send a new code.")
        u.verified = true; u.code = null
        return session(u)
    }

    private fun resetPassword(b: JSONObject): JSONObject {
        val password = b.optString("password")
        if (password.length < 8) fail(400, "Use at least 8 characters for your password.")
        val u = byEmail(b)?.takeIf { it.resetCode != null && it.resetCode == b.text("code") }
            ?: fail(400, "That reset code is not correct. Send a new one.")
        // The code proves the address, so the account counts as verified; old sessions end.
        u.password = password; u.resetCode = null; u.verified = true
        tokens.values.removeIf { it == u.id }
        return JSONObject()
    }

    private fun editProfile(me: User, b: JSONObject): JSONObject {
        if (b.has("name")) me.name = b.text("name") ?: fail(400, "Enter your name.")
        if (b.has("instrument")) me.instrument = b.text("instrument").orEmpty()
        if (b.has("bio")) me.bio = b.text("bio").orEmpty()
        if (b.has("region")) me.region = b.text("region").orEmpty()
        if (b.has("is_public")) me.public = b.getBoolean("is_public")
        return musician(me, me)
    }

    /** Removes the account and everything that belongs to it; pieces it added stay in the catalogue. */
    private fun deleteUser(u: User) {
        val id = u.id
        users.remove(id); tokens.values.removeIf { it == id }
        follows.removeIf { it.first == id || it.second == id }; blocks.removeIf { it.first == id || it.second == id }
        val gone = posts.values.filter { it.user == id }.map { it.id }.toSet()
        posts.keys.removeAll(gone); posts.values.forEach { it.likes.remove(id) }
        comments.removeIf { it.user == id || it.post in gone }
        notes.removeIf { it.user == id || it.actor == id }
        sessions.removeIf { it.user == id }; presence.removeIf { it.user == id }
        invitations.removeIf { it.from == id || it.to == id }
        weekly.keys.removeIf { it.first == id }; smart.keys.removeIf { it.first == id }
    }

    // --- images ------------------------------------------------------------------------------

    /** The app sends base64 JPEGs and shows nothing above its fetch limit, so larger ones are refused. */
    private fun image(text: String, limit: Int): ByteArray {
        val bytes = runCatching { Base64.getMimeDecoder().decode(text) }.getOrNull()
        if (bytes == null || bytes.size < 128 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) fail(400, "Choose a JPEG image.")
        if (bytes.size > limit) fail(413, "Choose a smaller image.")
        return bytes
    }

    private fun opacity(me: User, b: JSONObject, required: Boolean): JSONObject {
        val value = b.optDouble("opacity")
        if (value.isFinite()) me.bannerOpacity = value.coerceIn(0.10, 0.35) else if (required) fail(400, "Choose a banner opacity.")
        return musician(me, me)
    }

    private fun jpeg(bytes: ByteArray?) = bytes?.let { Reply(200, it, "image/jpeg") } ?: fail(404, "No image.")

    // --- catalogue and repertoire ------------------------------------------------------------

    /**
     * The catalogue is the same for every account, so the app caches it by server and revalidates it by ETag.
     * Each piece carries the community's mean score, so the tag is the content's digest: it changes with a new
     * piece and with any ranking.
     */
    private fun catalogue(c: Call): Reply {
        val bytes = JSONArray(pieces.values.map { p ->
            piece(p, null).put("score", users.values.mapNotNull { score(it, p.id) }.takeIf { it.isNotEmpty() }?.let { (it.average() * 10).roundToLong() / 10.0 })
        }).toString().encodeToByteArray()
        val tag = "\"${sha(bytes).take(16)}\""
        if (c.etag == tag) return Reply(304, null, headers = mapOf("ETag" to tag))
        return Reply(200, bytes, headers = mapOf("ETag" to tag))
    }

    private fun addPiece(b: JSONObject): JSONObject {
        val title = b.text("title") ?: fail(400, "Enter the piece’s title.")
        val composer = b.text("composer") ?: fail(400, "Enter the composer.")
        val catalogue = b.text("catalogue").orEmpty()
        val same = pieces.values.firstOrNull {
            it.title.equals(title, true) && it.composer.equals(composer, true) && it.catalogue.equals(catalogue, true)
        }
        return piece(same ?: addWork(title, composer, catalogue, b.text("instrumentation").orEmpty()), null)
    }

    fun addWork(title: String, composer: String, catalogue: String, instrumentation: String) =
        Work(id(), title, composer, catalogue, instrumentation).also { pieces[it.id] = it }

    private fun edition(id: Long): JSONObject {
        val bytes = scores[work(id).id] ?: fail(404, "There is no score edition for this piece.")
        val sha = sha(bytes)
        return JSONObject().put("score", JSONObject().put("sha256", sha).put("byte_count", bytes.size)
            .put("source_url", "$base/files/scores/$sha.musicxml"))
    }

    fun setStatus(me: User, p: Work, b: JSONObject): JSONObject {
        val status = b.optString("status").takeIf { it in STATUSES } ?: fail(400, "Choose Played, Learning or Want to Play.")
        changeStatus(me, p.id, status)
        return piece(p, me)
    }

    /** A new status clears the ranking and may post an update, as the author's preferences allow. */
    fun changeStatus(u: User, piece: Long, status: String, at: Long = now()) {
        val saved = u.saved[piece]
        if (saved?.status == status) return
        val entry = saved ?: Saved(status, at).also { u.saved[piece] = it }
        val rating = entry.rating
        entry.status = status; entry.updated = at; entry.rating = null; entry.order = 0
        rating?.let { renumber(u, it) }
        val share = when (status) { "learning" -> u.prefs.getValue("post_learning_updates"); "wantToPlay" -> u.prefs.getValue("post_want_to_play_updates"); else -> true }
        if (share) addPost(u, piece, status, at = at)
    }

    fun renumber(u: User, rating: String) =
        u.saved.values.filter { it.rating == rating }.sortedBy { it.order }.forEachIndexed { i, s -> s.order = i + 1L }

    fun rank(me: User, p: Work, b: JSONObject): JSONArray {
        val rating = b.optString("played_rating").takeIf { it in TIERS } ?: fail(400, "Choose how much you liked this piece.")
        val difficulty = if (b.isNull("difficulty")) null else b.optInt("difficulty").takeIf { it in 1..10 } ?: fail(400, "Choose a difficulty from 1 to 10.")
        val before = if (b.isNull("before_piece_id")) null else b.optLong("before_piece_id")
        if (me.saved[p.id]?.status != "played") changeStatus(me, p.id, "played")
        val entry = me.saved.getValue(p.id)
        val old = entry.rating
        entry.rating = rating; entry.updated = now(); difficulty?.let { entry.difficulty = it }
        old?.takeIf { it != rating }?.let { entry.order = 0; renumber(me, it) }
        // The piece goes just above before_piece_id when that piece is in the same tier, else last.
        val tier = me.saved.filter { it.value.rating == rating && it.key != p.id }.entries.sortedBy { it.value.order }.map { it.key }.toMutableList()
        tier.add(tier.indexOf(before).takeIf { it >= 0 } ?: tier.size, p.id)
        tier.forEachIndexed { i, id -> me.saved.getValue(id).order = i + 1L }
        return repertoire(me)
    }

    companion object {
        const val DEMO = "demo@repertoire.example"
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val STATUSES = setOf("played", "learning", "wantToPlay")
        val TIERS = mapOf("lovedIt" to 6.8..10.0, "itWasFine" to 3.4..6.7, "notForMe" to 0.0..3.3)
    }
}
