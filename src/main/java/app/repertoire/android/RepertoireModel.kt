/*
 * Holds the app's signed-in state as Compose-observable properties and turns user actions into
 * calls on a RepertoireApi built from the current server and token. Most actions go through
 * perform, which refuses to start while busy is set and launches the work in viewModelScope.
 * Sign-in paths end in acceptSession or loadSession, which fill user, saved and the catalogue, and
 * reset clears all of it. A practice timer is written to shared preferences under a per-server,
 * per-user key on every change, and presence, partner invitations and reminders are synchronised
 * with the server alongside it. Background refreshes capture the client and account first and drop
 * their results if either changed meanwhile.
 */
package app.repertoire.android

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the Application from the view-model machinery. The init block calls restore, so the stored
 * session starts reloading as soon as the model exists.
 */
class RepertoireModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Settings, practice timers, hidden-score flags and per-piece instrument choices all live in
     * this private file. Their keys embed accountKey or a server digest, so accounts on different
     * servers do not collide.
     */
    internal val prefs = app.getSharedPreferences("repertoire", Context.MODE_PRIVATE)
    /**
     * Created on first use by save or clear, both of which run on the IO dispatcher.
     */
    internal val vault by lazy { SessionVault(app) }
    /**
     * The session token, null when signed out. It is not observable state, so only code that reads
     * api sees changes.
     */
    internal var token: String? = null
    /**
     * Falls back to the built-in address both when the key is absent and when getString returns
     * null.
     */
    var server by mutableStateOf(prefs.getString("server", "https://api.service.example") ?: "https://api.service.example"); internal set
    var user by mutableStateOf<Musician?>(null); internal set; var saved by mutableStateOf<List<Piece>>(emptyList()); internal set
    var catalogue by mutableStateOf<List<Piece>>(emptyList()); private set
    var catalogueLoading by mutableStateOf(false); private set
    var catalogueError by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); internal set
    var restoring by mutableStateOf(true); internal set
    var needsReconnect by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null)
    /**
     * Bumped after changes that screens may need to re-read, such as profile edits, saved
     * instruments and finished practice; reset bumps it too.
     */
    var revision by mutableStateOf(0); internal set
    var inviteCode by mutableStateOf(""); var verificationEmail by mutableStateOf<String?>(null); internal set
    var serverUnavailable by mutableStateOf(false); internal set
    var linkedProfile by mutableStateOf<Long?>(null)
    var practiceReward by mutableStateOf<PracticeReward?>(null); private set
    /**
     * Clamped, so a stored index outside themes falls back to the nearest valid entry.
     */
    var theme by mutableStateOf(prefs.getInt("theme", 0).coerceIn(0, themes.lastIndex)); private set
    var practice by mutableStateOf<Practice?>(null); private set
    /** The colours in use, recoloured whenever the theme or the system's dark mode changes. */
    val ui = ThemeUi(theme)
    val scoreLibrary = ScoreLibrary(app)
    val attempts = PracticeAttempts(app)
    val reminders = PracticeReminders(app)
    /**
     * Each read builds a new client fixed to the server and token of that moment. Methods that
     * suspend take one copy first, so a later sign-out or server change cannot redirect their
     * calls.
     */
    val api: RepertoireApi get() = RepertoireApi(server, token)
    /**
     * Hashes the server and user id together, as in the server address followed by '#42'. With no
     * user the id renders as null, so reset and rescheduleReminders use it only while user is set.
     */
    val accountKey: String get() = digest("$server#${user?.id}")
    fun dismissError() { error = null }

    /**
     * A call made while another action runs is dropped, not queued, so a double tap sends one
     * request. busy is set before launching, so a second call on the main thread sees it at once.
     */
    fun perform(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch { performBody(action) }
    }

    /**
     * An extension on the client, so callers can load with a connection they captured earlier. The
     * saved list is fetched first, so if it throws, user stays unset. The practice timer is then
     * read from preferences, and an unreadable entry counts as none.
     */
    internal suspend fun RepertoireApi.loadSession(signedInUser: Musician) {
        saved = list("repertoire", convert = toPiece)
        practice = prefs.getString(practiceKey(signedInUser.id), null)?.let { raw -> runCatching { Practice.decode(JSONObject(raw)) }.getOrNull() }
        user = signedInUser
        needsReconnect = false
        refreshCatalogue()
    }

    /**
     * needsReconnect is raised before the profile request, so a failed restore keeps the stored
     * token and lets the screens offer to reconnect; loadSession clears the flag on success.
     * restoring is cleared in finally whatever happens.
     */
    fun restore() = perform {
                    try {
                        token = withContext(Dispatchers.IO) { restoreVault() }
                        if (token != null) {
                            needsReconnect = true
                            val connection = api
                            connection.loadSession(Musician(connection.obj("me")))
                        }
                    } finally { restoring = false }
    }
    fun authenticate(signUp: Boolean, name: String, email: String, password: String) = perform {
        authenticateBody(signUp, name, email, password)
    }

    /**
     * Requests a demo session with an empty JSON body and then signs in with its token, exactly
     * like a normal sign-in.
     */
    fun demo() = perform { acceptSession(api.obj("auth/demo", "POST", json())) }

    fun verify(code: String) = perform {
        // Does nothing when no verification is pending, for example after leaveVerification.
        val email = verificationEmail ?: return@perform
        acceptSession(api.obj("auth/verify-email", "POST", json("email" to email, "code" to code.trim())))
    }
    fun leaveVerification() { verificationEmail = null }
    /**
     * A reset uses the forgot-password endpoint and anything else uses resend-verification. sent
     * runs only if the request did not throw.
     */
    fun requestCode(email: String, reset: Boolean, sent: () -> Unit) = perform {
        api.obj(if (reset) "auth/forgot-password" else "auth/resend-verification", "POST",
            json("email" to email.trim()))
        sent()
    }
    fun resetPassword(email: String, code: String, password: String, done: () -> Unit) = perform {
        api.obj("auth/reset-password", "POST",
            json("email" to email.trim(), "code" to code.trim(), "password" to password)); done()
    }

    /**
     * The token goes to the vault before it is set in memory. The profile is taken from the
     * response instead of being requested again. needsReconnect is set first, so a failing load
     * leaves the reconnect path open.
     */
    internal suspend fun acceptSession(authenticated: JSONObject) {
        val issuedToken = authenticated.getString("token")
        withContext(Dispatchers.IO) { vault.save(server, issuedToken) }; token = issuedToken; needsReconnect = true
        inviteCode = ""; verificationEmail = null
        api.loadSession(Musician(authenticated.getJSONObject("user")))
    }

    fun retryServer() = perform {
        // With a signed-in user or no token, only the health endpoint is checked. With a token but
        // no user, the whole session is loaded again.
        if (user != null || token == null) api.obj("health") else api.loadSession(Musician(api.obj("me")))
        serverUnavailable = false
    }

    /**
     * Runs outside perform, so it never blocks actions. A result counts only if server still
     * matches the probed address and someone is signed in. Only gateway errors mark the server
     * unavailable, and cancellation is rethrown so the enclosing coroutine stops.
     */
    suspend fun probeServer() {
        val probed = api
        try {
            probed.obj("health")
            if (probed.base == server && user != null) serverUnavailable = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiError) {
            if (error.gateway && probed.base == server && user != null) serverUnavailable = true
        } catch (error: Exception) {
            // Other failures leave the server state unchanged.
        }
    }

    /**
     * The stored token for the current server is cleared before memory is reset, so a restart
     * cannot restore the session.
     */
    internal suspend fun clearSession() {
        withContext(Dispatchers.IO) { vault.clear(server) }
        reset()
    }

    internal fun reset() {
        // Reminders are cleared while user is still set, because accountKey depends on it.
        if (user != null) reminders.clear(accountKey)
        // Cancelling the running catalogue load stops it from writing results for the old account
        // after the clear.
        catalogueJob?.cancel()
        token = null; user = null; saved = emptyList(); catalogue = emptyList()
        catalogueLoading = false; catalogueError = null; practice = null; practiceReward = null
        together = JSONObject(); invitationStatus = null; weeklyPlans = emptyList(); assistantPlans = emptyList(); unreadNotifications = 0
        verificationEmail = null; serverUnavailable = false; needsReconnect = false; revision++
    }

    fun signOut() = perform {
        // api and whether a token exists are captured before clearSession wipes them, so the
        // logout call still carries the old token. A 401 means the server had already dropped the
        // token, so it is not reported.
        val active = api
        val invalidate = token != null
        clearSession()
        if (invalidate) try {
            active.obj("auth/logout", "POST", json())
        } catch (error: ApiError) {
            if (error.status != 401) this.error = "Signed out on this device. The server session could not be ended."
        } catch (_: IOException) {
            this.error = "Signed out on this device. The server session could not be ended."
        }
    }
    fun changeServer(input: String, done: () -> Unit) = perform { changeServerBody(input, done) }

    private var catalogueJob: Job? = null
    fun refreshCatalogue() {
        // Only one load runs at a time; a call made during an active load keeps that load. Callers
        // that need fresh data, like addPiece, cancel the job first.
        if (catalogueJob?.isActive == true) return
        val loader = api
        catalogueLoading = true
        catalogueError = null
        catalogueJob = viewModelScope.launch {
            try {
                catalogue = loader.catalogue(app.cacheDir)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                catalogueError = message(error)
            } finally {
                // A cancelled load skips this; reset, or the load that replaces it, sets
                // catalogueLoading itself.
                if (isActive) catalogueLoading = false
            }
        }
    }

    fun refresh() = perform {
        // Loads the profile and then the saved list. If either throws, the later steps are
        // skipped.
        user = Musician(api.obj("me"))
        saved = api.list("repertoire", convert = toPiece)
        revision++
        refreshCatalogue()
    }

    /**
     * Only bumps revision, which signals screens that read plans to load them again.
     */
    fun refreshPracticePlans() {
        revision++
    }

    var unreadNotifications by mutableIntStateOf(0); private set
    var weeklyPlans by mutableStateOf<List<WeeklyPlan>>(emptyList()); private set
    private var assistantPlans: List<JSONObject> = emptyList()
    suspend fun refreshNotifications() {
        // accountKey is captured before the request and compared afterwards, so a reply that
        // arrives after the account or server changed is discarded. One notification is requested,
        // and only the unread count is used.
        val scope = accountKey
        val client = api
        try {
            val payload = client.obj("notifications", query = mapOf("limit" to "1"))
            if (scope == accountKey) unreadNotifications = payload.optInt("unread_count")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures leave the unread count unchanged.
        }
    }
    suspend fun refreshReminders() {
        val scope = accountKey
        val client = api
        try {
            // Both lists must load before anything changes. If either fails, or the account
            // changed meanwhile, the plans and scheduled reminders stay as they were.
            val plans = client.list("learning-plans", query = weekQuery(), convert = weeklyPlanFromJson)
            val assistant = client.list("practice-assistant", query = mapOf("timezone" to ZoneId.systemDefault().id), convert = { it })
            if (scope == accountKey) { weeklyPlans = plans; assistantPlans = assistant; rescheduleReminders() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures keep the current plans and reminders.
        }
    }
    fun rescheduleReminders() {
        // Skipped when signed out, since accountKey would then name no account.
        if (user != null) reminders.synchronize(accountKey, weeklyPlans, assistantPlans)
    }

    fun deleteAccount() = perform {
        // The local session is cleared only after the server accepts the deletion; a failed
        // request leaves the user signed in.
        api.obj("me", "DELETE")
        clearSession()
    }

    fun setStatus(piece: Piece, status: Status?, done: () -> Unit = {}) = perform { setStatusBody(piece, status, done) }
    fun rank(piece: Piece, rating: Rating, before: Piece?, difficulty: Int?, done: () -> Unit) = perform {
        rankBody(rating, before, difficulty, piece, done)
    }
    fun addPiece(
        title: String,
        composer: String,
        number: String,
        instrument: String,
        done: (Piece) -> Unit
    ) = perform {
        val created = Piece(
            api.obj(
                "pieces",
                "POST",
                json(
                    "title" to title.trim(),
                    "composer" to composer.trim(),
                    "catalogue" to number.trim(),
                    "instrumentation" to instrument.trim()
                )
            )
        )
        // The new piece is added at once so done can rely on it; the reload then replaces the
        // list. A load already running may predate the piece, so it is cancelled first.
        if ( catalogue.none { item -> item.id == created.id }) catalogue = catalogue + created
        catalogueJob?.cancel()
        refreshCatalogue()
        done(created)
    }

    fun editProfile(
        name: String,
        instrument: String,
        bio: String,
        public: Boolean,
        region: String,
        done: () -> Unit
    ) = perform {
        user = Musician(
            api.obj(
                "me",
                "PATCH",
                json(
                    "name" to name.trim(),
                    "instrument" to instrument.trim(),
                    "bio" to bio.trim(),
                    "is_public" to public,
                    "region" to region.trim()
                )
            )
        )
        revision++
        done()
    }

    fun uploadAvatar(uri: Uri) = perform {
        // Scales the image to at most 384 pixels on its longer side, and it must encode to at most
        // 262144 bytes. The server's reply becomes the new user.
        val data = encodeImage(uri, 384, 262144)
        user = Musician(api.obj("me/avatar", "PUT", json("avatar" to data)))
        revision++
    }

    fun updateBanner(uri: Uri?, opacity: Float, remove: Boolean = false) = perform { updateBannerBody(opacity, uri, remove) }

    /**
     * Decodes, downscales and JPEG-encodes an image on the IO dispatcher and returns Base64
     * without line breaks. It throws IllegalStateException when even the lowest quality exceeds
     * limit or the result is under 128 bytes.
     */
    internal suspend fun encodeImage(
        uri: Uri,
        side: Int,
        limit: Int
    ): String = withContext(Dispatchers.IO) {
        val image = ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, uri)) { decoder, info, _ ->
            val scale = (side.toDouble() / maxOf(info.size.width, info.size.height)).coerceAtMost(1.0)
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1)
            )
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        try {
            ByteArrayOutputStream().use { buffer ->
                // Lower the JPEG quality step by step until the image fits the limit.
                for (quality in listOf(82, 68, 54, 40)) {
                    // Emptying the buffer makes each attempt measure only its own output.
                    buffer.reset()
                    image.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
                    if (buffer.size() <= limit) break
                }
                // If all four qualities exceed the limit, the loop ends with the quality-40 output
                // and this check fails.
                if (buffer.size() !in 128..limit) error("Choose a smaller profile image.")
                Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)
            }
        } finally { image.recycle() }
    }

    /**
     * Following sends PUT with an empty body and unfollowing sends DELETE with no body, chosen by
     * the musician's current following flag. done gets the updated musician before the own profile
     * is reloaded, so a failed reload does not undo it.
     */
    fun follow(musician: Musician, done: (Musician) -> Unit = {}) = perform {
        val updated = Musician(
            api.obj(
                "users/${musician.id}/follow",
                if (musician.following) "DELETE" else "PUT", if (musician.following) null else json()
            )
        )
        done(updated)
        user = Musician(api.obj("me"))
        revision++
    }

    fun selectTheme(index: Int) { theme = index; prefs.edit().putInt("theme", index).apply() }

    /**
     * Keyed by a server digest and the user id, so a timer started for one account is not restored
     * for another.
     */
    private fun practiceKey(userId: Long) = "practice-${digest(server)}-$userId"
    /**
     * Keyed by accountKey, so the hidden flag is kept per account and piece and outlives the
     * practice session.
     */
    private fun scoreHiddenKey(pieceId: Long) = "score-hidden-$accountKey-$pieceId"
    fun changeScoreVisibility(hidden: Boolean) {
        val current = practice ?: return
        prefs.edit().putBoolean(scoreHiddenKey(current.pieceId), hidden).apply()
        // While saving, the flag is still stored for next time, but the frozen session is left
        // untouched.
        if (!current.saving) persistPractice(current.copy(hidden = hidden))
    }
    fun practiceInstruments(pieceId: Long): List<String> = runCatching {
        // A missing key returns an empty list at once, and malformed JSON also yields an empty
        // list.
        JSONArray(prefs.getString("instruments-$accountKey-$pieceId", null) ?: return emptyList()).strings()
    }.getOrDefault(emptyList())
    fun savePracticeInstruments(pieceId: Long, selected: List<String>) {
        prefs.edit().putString("instruments-$accountKey-$pieceId", JSONArray(selected).toString()).apply()
        revision++
    }
    /**
     * Uses commit instead of apply and throws if the write fails, so practice in memory never gets
     * ahead of what is stored. With no user, nothing is written and practice is unchanged.
     */
    private fun persistPractice(next: Practice?) {
        val current = user ?: return
        val editor = prefs.edit()
        val key = practiceKey(current.id)
        if (next == null) editor.remove(key) else editor.putString(key, next.encode().toString())
        check(editor.commit()) { "The practice timer could not be saved on this device." }
        practice = next
    }
    /**
     * Refuses to start while a session exists. startBar prefers the last end_bar, then start_bar,
     * and a 404 means there is no history. A partnered session starts with no clock, and
     * refreshTogether starts it once the partner accepts.
     */
    fun startPractice(piece: Piece, instrument: String? = null, partnerId: Long? = null) = perform {
        if (practice != null) return@perform
        val session = UUID.randomUUID().toString()
        val saved = try { api.obj("practice/pieces/${piece.id}/last-bars") } catch (error: ApiError) {
            if (error.status == 404) null else throw error
        }
        persistPractice(Practice(session, piece.id, piece.title, piece.composer,
            started = if (partnerId == null) SystemClock.elapsedRealtime() else null,
            startedWall = if (partnerId == null) System.currentTimeMillis() else null, instrument = instrument,
            startBar = saved?.let { it.positiveInt("end_bar") ?: it.positiveInt("start_bar") }, hidden = prefs.getBoolean(scoreHiddenKey(piece.id), false),
            partnerId = partnerId
        ))
        // If the invitation fails, the session just stored is removed so the user can try again,
        // and the error goes on to perform.
        if (partnerId != null) {
            invitationStatus = "Waiting for your practice partner"
            try { api.obj("practice/together", "POST", json("user_id" to partnerId, "session_id" to session)) }
            catch (error: Exception) { persistPractice(null); throw error }
        }
        syncPresence()
    }
    fun changePractice(update: Practice.() -> Practice) {
        val current = practice
        // Ignored while saving or while an action runs, so edits cannot race with finishing or
        // starting.
        if (current != null && !current.saving && !busy) persistPractice(current.update())
    }
    fun togglePractice() = perform {
        val current = practice ?: return@perform
        // The clock of a partnered session is driven by the invitation, so it cannot be paused
        // here. A running timer is frozen, and a frozen one restarts from now.
        if (!current.saving && current.partnerId == null) {
            persistPractice(if (current.started != null) current.freeze() else current.copy(
                started = SystemClock.elapsedRealtime(),
                startedWall = System.currentTimeMillis()
            ))
            syncPresence()
        }
    }

    fun finishPractice(note: String, publish: Boolean, attachment: String?, targetBar: Int?, done: () -> Unit) = perform {
        val current = practice ?: return@perform
        // A session already marked saving is resent unchanged, so a retry after a failed upload
        // reuses the first note, flags and duration under the same session id. The saving state is
        // stored before the request, so a restart keeps it frozen.
        val session = if (current.saving) current else
            current.freeze().copy(saving = true, note = note, publish = publish, attachment = attachment)
        persistPractice(session)
        syncPresence()
        val zone = ZoneId.systemDefault()
        val day = LocalDate.now(zone)
        // The day bounds are the epoch seconds of local midnight and the next midnight in the
        // device's zone.
        val payload = json(
            "session_id" to session.id,
            "piece_id" to session.pieceId,
            "duration_seconds" to session.accumulated,
            "start_bar" to session.startBar,
            "end_bar" to session.endBar,
            "publish" to session.publish,
            "note" to session.note,
            "local_day_start" to day.atStartOfDay(zone).toEpochSecond(),
            "local_day_end" to day.plusDays(1).atStartOfDay(zone).toEpochSecond()
        )
        // Media is attached only when the session is published.
        session.attachment?.takeIf { session.publish }?.let {
            payload.put("media_type", "audio/mp4")
            payload.put("media", attempts.encoded(accountKey, session.pieceId, it))
        }
        val response = api.obj("practice", "POST", payload)
        // dayOfWeek.value runs from Monday 1 to Sunday 7, and value % 7 + 1 turns that into Sunday
        // 1, Monday 2 and Saturday 7. An empty days list matches any day. Only a positive duration
        // on the day's first practice counts.
        val planned = session.accumulated > 0 && response.optBoolean("first_practice_today") && weeklyPlans.any { plan ->
            plan.pieceId == session.pieceId && (plan.days.isEmpty() || plan.days.contains(day.dayOfWeek.value % 7 + 1))
        }
        val before = response.optJSONObject("experience_before")
        val after = response.optJSONObject("experience_after")
        // A missing experience object counts as 0 xp, so gain is 0 when the reply has neither.
        val gain = (after?.optInt("xp") ?: 0) - (before?.optInt("xp") ?: 0)
        // A reward appears when xp rose, a plan was met, or a target bar was given and an end bar
        // recorded. Otherwise practiceReward keeps its earlier value.
        if (gain > 0 || planned || targetBar != null && session.endBar != null)
            practiceReward = PracticeReward(session.title, gain, after?.let(::Experience), planned, awardedAt = targetBar, heardThrough = session.endBar)
        user = user?.let { it.copy(experience = after?.let(::Experience) ?: it.experience) }
        // The stored session is removed only after a successful post; if the request throws, the
        // saving session stays for a retry.
        persistPractice(null); revision++; done()
    }

    fun updateWeeklyPlans(plans: List<WeeklyPlan>) {
        weeklyPlans = plans
    }
    fun pauseForFinish() {
        val current = practice
        // Freezes a running timer outside perform without sending anything. Paused or saving
        // sessions, and moments when an action is running, leave it as it is.
        if (current?.started != null && !current.saving && !busy) {
            persistPractice(current.freeze()
            )
            syncPresence()
        }
    }
    fun dismissPracticeReward() { practiceReward = null }
    fun discardPractice(done: () -> Unit) = perform {
        val current = practice ?: return@perform
        // Any partner invitation is withdrawn first, and if that fails the session is kept.
        // syncPresence gets the old id because practice is already null when it runs.
        current.partnerId?.let { api.obj("practice/together", "DELETE", json("user_id" to it)) }
        persistPractice(null)
        together = JSONObject(); invitationStatus = null; syncPresence(current.id); done()
    }
    var together by mutableStateOf(JSONObject()); private set
    var invitationStatus by mutableStateOf<String?>(null); private set

    init {
        restore()
    }

    suspend fun refreshTogether() {
        // Without a session only received invitations matter, which the root's dialog reads.
        val active = practice
        // Skipped while finishing or while an action runs, so a reply cannot overwrite state those
        // steps are changing.
        if (active?.saving == true || busy) return
        val client = api
        val response = try {
            client.obj("practice/together")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        // Drops the reply if the server changed or a different session started while the request
        // was out. busy and saving are checked again for the same reason.
        if (client.base != server || practice?.id != active?.id) return
        val current = practice
        if (current?.saving == true || busy) return
        together = response
        // Only sessions with a pending partner invitation go on. The sent invitation is matched by
        // partner id and session id.
        val partnerId = active?.partnerId ?: return
        val invitation = response.optJSONArray("sent_invitations")?.objects { it }?.firstOrNull {
            it.optLong("id") == partnerId && it.string("session_id") == active.id
        }
        val state = invitation?.string("status")
        // accepted also falls into the last branch, but the status is cleared below.
        invitationStatus = when (state) {
            "pending" -> "Waiting for your practice partner"
            "declined" -> "Your invitation was declined"
            else -> "Your invitation is unavailable"
        }
        if (invitation?.string("status") == "accepted") {
            val now = System.currentTimeMillis()
            // resolved_at is read as seconds. For example, acceptance 90 seconds ago gives a lead
            // of 90000 ms. Anything older than five minutes is cut to 300000, and a future time
            // gives 0.
            val acceptedAt = invitation.number("resolved_at")?.let { (it * 1000).toLong() } ?: now
            // The partner accepted earlier; start the timer from that moment, at most five minutes back.
            val lead = (now - acceptedAt).coerceIn(0, 5 * 60 * 1000L)
            // Clearing partnerId turns this into a plain session, so later replies skip the
            // invitation handling and togglePractice works again.
            persistPractice(requireNotNull(practice).copy(started = (SystemClock.elapsedRealtime() - lead).coerceAtLeast(0), startedWall = now - lead, partnerId = null))
            invitationStatus = null
            syncPresence()
        }
    }
    fun startSolo() = perform {
        val active = practice ?: return@perform
        val peer = active.partnerId ?: return@perform
        // The invitation is withdrawn before the clock starts; if that request fails, the session
        // keeps waiting.
        api.obj("practice/together", "DELETE", json("user_id" to peer))
        persistPractice(active.copy(started = SystemClock.elapsedRealtime(), startedWall = System.currentTimeMillis(), partnerId = null))
        invitationStatus = null
        syncPresence()
    }
    /**
     * Declining uses DELETE on the together endpoint. Either way, together is emptied until the
     * next refreshTogether.
     */
    fun respondToPractice(peer: Long, accept: Boolean) = perform { api.obj(if (accept) "practice/together/accept" else "practice/together",
        if (accept) "POST" else "DELETE", json("user_id" to peer)); together = JSONObject() }
    fun encourage(peer: Long, text: String) = perform { api.obj("practice/encourage", "POST", json("user_id" to peer, "text" to text)) }
    /**
     * Runs presence updates one at a time in the order they queue, so an earlier PUT cannot land
     * after a later DELETE.
     */
    private val presenceMutex = Mutex()
    /**
     * The account and client are captured at call time and checked inside the lock, so an update
     * queued before a sign-out or server change is dropped. practice is read again inside the
     * lock, so each update sends the latest state. removed forces a DELETE for that id; otherwise
     * a running session is reported with its elapsed seconds, and a paused or waiting one is
     * withdrawn.
     */
    fun syncPresence(removed: String? = null) {
        val account = user ?: return
        val client = api
        viewModelScope.launch {
            presenceMutex.withLock {
                if (user?.id != account.id || server != client.base) return@withLock
                val active = practice
                val session = removed ?: active?.id ?: return@withLock
                val visible = active?.takeIf { removed == null && it.started != null }
                try { if (visible != null) {
                    client.obj("practice/presence", "PUT", json("session_id" to session, "piece_id" to visible.pieceId,
                        "elapsed_seconds" to visible.elapsed()))
                } else client.obj("practice/presence", "DELETE", json("session_id" to session)) } catch (_: IOException) {
                    // Presence updates are best effort; failures are ignored.
                } catch (_: ApiError) { }
            }
        }
    }
}

/**
 * The stored practice state. While the timer runs, started holds an elapsedRealtime mark and
 * accumulated holds seconds from earlier stretches; a paused session has started null.
 */
data class Practice(val id: String, val pieceId: Long, val title: String, val composer: String,
    val accumulated: Long = 0, val started: Long?, val startedWall: Long? = null, val saving: Boolean = false,
    val instrument: String? = null, val startBar: Int? = null, val endBar: Int? = null, val hidden: Boolean = false,
    val note: String? = null, val publish: Boolean = true, val partnerId: Long? = null, val attachment: String? = null) {
    /**
     * Adds whole seconds since started and never goes negative. For example, accumulated 60 with
     * started 10000 and now 25500 gives 60 + 15 = 75.
     */
    fun elapsed(now: Long = SystemClock.elapsedRealtime()): Long = accumulated + (started?.let { (now - it).coerceAtLeast(0) / 1000 } ?: 0)
    /**
     * Folds running time into accumulated. On a paused session it returns the same object.
     */
    fun freeze(): Practice = if (started == null) this else copy(accumulated = elapsed(), started = null)
    /**
     * Nulls are written as JSONObject.NULL so decode can tell them apart with isNull.
     */
    fun encode(): JSONObject = JSONObject().put("id", id).put("pieceId", pieceId).put("title", title)
        .put("composer", composer).put("started", started ?: JSONObject.NULL).put("startedWall", startedWall ?: JSONObject.NULL)
        .put("accumulated", accumulated).put("instrument", instrument ?: JSONObject.NULL)
        .put("startBar", startBar ?: JSONObject.NULL).put("endBar", endBar ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL).put("publish", publish)
        .put("attachment", attachment ?: JSONObject.NULL).put("hidden", hidden).put("saving", saving)
        .put("partnerId", partnerId ?: JSONObject.NULL)

    companion object {
        // Mirrors encode, and id must be present. startedWall and partnerId of 0 or less read as
        // null, and publish defaults to true when the entry lacks it.
        fun decode(json: JSONObject): Practice = Practice(json.string("id")!!, json.getLong("pieceId"),
            json.string("title").orEmpty(), json.string("composer").orEmpty(),
            json.optLong("accumulated"),
            if (json.isNull("started")) null else json.getLong("started"),
            json.optLong("startedWall").takeIf { it > 0 }, json.optBoolean("saving"), json.string("instrument"),
            json.number("startBar")?.toInt(), json.number("endBar")?.toInt(), json.optBoolean("hidden"),
            json.string("note"), json.optBoolean("publish", true),
            json.optLong("partnerId").takeIf { it > 0 }, json.string("attachment"))
    }
}
/**
 * gainedXp is the xp difference from the practice reply. awardedAt carries the target bar passed
 * to finishPractice, and heardThrough carries the session's end bar.
 */
data class PracticeReward(
    val title: String,
    val gainedXp: Int,
    val experience: Experience?,
    val weeklyPlanCompleted: Boolean,
    val awardedAt: Int? = null,
    val heardThrough: Int? = null
)
