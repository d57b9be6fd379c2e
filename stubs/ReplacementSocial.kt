/*
 * Part of the stand-in for the Repertoire JSON server (see ReplacementServer.kt): follows, blocks,
 * profiles, people search, the Discover feed with likes, comments, shares and recordings, reports,
 * notifications, preferences, invites and referrals.
 */
package app.repertoire.android.stubs

import java.text.Normalizer
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

private const val DAY = 86_400L
private val REASONS = setOf("spam", "harassment", "hate", "inappropriate", "privacy", "other")

/** Another musician the caller may see: blocks either way hide each from the other. */
internal fun Store.other(me: User, id: Long) = users[id]?.takeIf { !hidden(me.id, id) } ?: fail(404, "This musician isn’t available.")

internal fun Store.social(me: User, c: Call): Any? {
    val b = c.body
    return when (c.route) {
        "PUT users/#/follow" -> {
            val target = other(me, c.ids[0])
            if (target.id == me.id) fail(400, "You can’t follow yourself.")
            if (follows.add(me.id to target.id) && target.prefs.getValue("notify_follows")) notify(target, me, "started following you.")
            musician(target, me)
        }
        "DELETE users/#/follow" -> other(me, c.ids[0]).also { follows.remove(me.id to it.id) }.let { musician(it, me) }
        "PUT users/#/block" -> {
            val target = users[c.ids[0]] ?: fail(404, "This musician isn’t available.")
            if (target.id == me.id) fail(400, "You can’t block yourself.")
            blocks += me.id to target.id
            follows.removeIf { it == me.id to target.id || it == target.id to me.id }
            invitations.removeIf { it.from == me.id && it.to == target.id || it.from == target.id && it.to == me.id }
            JSONObject()
        }
        "DELETE users/#/block" -> { blocks.remove(me.id to c.ids[0]); JSONObject() }
        "GET me/blocks" -> JSONArray(blocks.filter { it.first == me.id }.mapNotNull { users[it.second] }
            .map { JSONObject().put("id", it.id).put("name", it.name) })
        "GET users/#" -> profile(me, other(me, c.ids[0]))
        "GET users/#/followers" -> other(me, c.ids[0]).id.let { id -> people(me, follows.filter { it.second == id }.map { it.first }) }
        "GET users/#/following" -> other(me, c.ids[0]).id.let { id -> people(me, follows.filter { it.first == id }.map { it.second }) }
        "GET users" -> search(me, c)
        "GET feed" -> JSONArray(posts.values.filter { !hidden(me.id, it.user) &&
                ((me.id to it.user) in follows || it.user == me.id && me.prefs.getValue("show_own_posts")) }
            .sortedWith(compareByDescending<Activity> { it.created }.thenByDescending { it.id }).take(50).map { post(it, me) })
        "PUT activities/#/like", "DELETE activities/#/like" -> {
            val p = activity(me, c.ids[0])
            // The app names the post by id and created_at; a different created_at is another post.
            b.optDouble("created_at").takeIf { it.isFinite() }?.let { if (abs(it - p.created) > 0.5) fail(404, "This activity is no longer available.") }
            val author = users.getValue(p.user)
            if (c.method == "DELETE") p.likes.remove(me.id)
            else if (p.likes.add(me.id) && author.prefs.getValue("notify_likes")) notify(author, me, "liked your ${kind(p)}.")
            JSONObject().put("like_count", p.likes.size).put("is_liked", me.id in p.likes)
        }
        "GET activities/#/comments" -> activity(me, c.ids[0]).id.let { id -> JSONArray(comments.filter { it.post == id && !hidden(me.id, it.user) }.map(::comment)) }
        "POST activities/#/comments" -> addComment(me, activity(me, c.ids[0]), b)
        "POST activities/#/share" -> JSONObject().put("share_count", ++activity(me, c.ids[0]).shares)
        "GET activities/#/media" -> activity(me, c.ids[0]).let { p ->
            JSONObject().put("media", p.media ?: fail(404, "This activity has no recording.")).put("media_type", p.mediaType)
        }
        "POST reports" -> {
            val kind = b.text("target_kind") ?: fail(400, "Choose what to report.")
            val reason = b.optString("reason").takeIf { it in REASONS } ?: fail(400, "Choose a reason.")
            val details = b.text("details")
            if ((details?.length ?: 0) > 1000) fail(400, "Keep the details under 1000 characters.")
            val report = JSONObject().put("id", id()).put("reporter_id", me.id).put("target_kind", kind)
                .put("target_id", b.optLong("target_id")).put("reason", reason).put("details", details).put("created_at", now())
            reports += report
            JSONObject().put("id", report.getLong("id"))
        }
        "GET notifications" -> {
            val mine = notes.filter { it.user == me.id && !hidden(me.id, it.actor) }.sortedByDescending { it.id }
            val limit = c.int("limit", 20, 1..100)
            val older = c.query["cursor"]?.toLongOrNull()?.let { cursor -> mine.filter { it.id < cursor } } ?: mine
            val page = older.take(limit)
            JSONObject().put("items", JSONArray(page.map { n ->
                JSONObject().put("id", n.id).put("actor_id", n.actor).put("actor_name", users[n.actor]?.name ?: "")
                    .put("body", n.body).put("is_read", n.read).put("created_at", n.created)
            })).put("unread_count", mine.count { !it.read }).put("next_cursor", if (older.size > page.size) page.last().id else 0)
        }
        "PUT notifications/read" -> {
            // A null "through" marks everything; otherwise every notification up to that id.
            val through = if (b.isNull("through")) Long.MAX_VALUE else b.getLong("through")
            notes.filter { it.user == me.id && it.id <= through }.forEach { it.read = true }
            JSONObject().put("unread_count", notes.count { it.user == me.id && !it.read })
        }
        "GET preferences" -> JSONObject(me.prefs as Map<*, *>)
        "PATCH preferences" -> {
            b.keys().forEach { key ->
                if (key !in me.prefs) fail(400, "Unknown preference: $key")
                me.prefs[key] = b.opt(key) as? Boolean ?: fail(400, "Preferences are on or off.")
            }
            JSONObject(me.prefs as Map<*, *>)
        }
        "GET invites" -> JSONObject().put("code", me.invite)
        "GET referrals" -> referrals(me)
        "POST referrals" -> {
            val code = b.text("code") ?: fail(400, "Enter an invite code.")
            if (me.redeemed) fail(409, "You’ve already redeemed a referral code.")
            if (now() >= me.created + 14 * DAY) fail(409, "Referral codes can be redeemed within 14 days of creating an account.")
            if (code.equals(me.invite, true)) fail(400, "You can’t redeem your own invite code.")
            credit(me, users.values.firstOrNull { it.invite.equals(code, true) } ?: fail(404, "That invite code isn’t valid."))
            referrals(me)
        }
        else -> null
    }
}

private fun Store.referrals(me: User) = JSONObject().put("eligible", !me.redeemed && now() < me.created + 14 * DAY)
    .put("deadline", me.created + 14 * DAY).put("redeemed", me.redeemed)

/** A post the caller may see: not hidden by a block, and not on a private profile they don't follow. */
private fun Store.activity(me: User, id: Long): Activity =
    posts[id]?.takeIf { !hidden(me.id, it.user) && open(users.getValue(it.user), me) } ?: fail(404, "This activity is no longer available.")

private fun kind(p: Activity) = if (p.seconds != null) "practice" else "update"

private fun Store.comment(c: Comment) = JSONObject().put("id", c.id).put("user_id", c.user).put("name", users[c.user]?.name ?: "")
    .put("body", c.body).put("is_liked", false).put("reply_to_id", c.replyTo).put("created_at", c.created)

private fun Store.addComment(me: User, p: Activity, b: JSONObject): JSONObject {
    val text = b.text("text") ?: fail(400, "Write a comment first.")
    if (text.length > 500) fail(400, "Keep comments under 500 characters.")
    val parent = if (b.isNull("reply_to_id")) null
        else comments.firstOrNull { it.id == b.getLong("reply_to_id") && it.post == p.id } ?: fail(400, "The comment you replied to is no longer available.")
    val added = Comment(id(), p.id, me.id, text, parent?.id, now()).also { comments += it }
    val author = users.getValue(p.user)
    notify(author, me, "commented on your ${kind(p)}.")
    parent?.let { users[it.user] }?.takeIf { it.id != author.id }?.let { notify(it, me, "replied to your comment.") }
    return comment(added)
}

private fun Store.people(me: User, ids: List<Long>) = JSONArray(ids.mapNotNull { users[it] }.filter { !hidden(me.id, it.id) }.map { musician(it, me) })

/** Musician keys at the top level, plus the pieces and recent posts the viewer may see. */
private fun Store.profile(me: User, u: User): JSONObject {
    val visible = open(u, me)
    return musician(u, me).put("pieces", JSONArray(if (visible) u.saved.keys.map { piece(pieces.getValue(it), u) } else emptyList()))
        .put("posts", JSONArray(if (!visible) emptyList() else posts.values.filter { it.user == u.id }
            .sortedByDescending { it.created }.take(20).map { post(it, me) }))
}

private fun fold(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

/** Every word of the query must appear in the name, instrument or region; no query suggests the most followed. */
private fun Store.search(me: User, c: Call): JSONArray {
    val words = fold(c.query["q"].orEmpty()).split(Regex("\\s+")).filter { it.isNotEmpty() }
    val found = users.values.filter { it.id != me.id && it.verified && !hidden(me.id, it.id) }
        .filter { u -> fold("${u.name} ${u.instrument} ${u.region}").let { text -> words.all(text::contains) } }
        .sortedWith(if (words.isEmpty()) compareByDescending<User> { u -> follows.count { it.second == u.id } }.thenBy { it.name } else compareBy { it.name })
    return JSONArray(found.drop(c.int("offset", 0, 0..Int.MAX_VALUE)).take(c.int("limit", 20, 1..100)).map { musician(it, me) })
}
