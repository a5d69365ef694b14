/*
 * Handles login state and password hashing. A login is a LoginSession record whose id is kept in a
 * browser cookie. getAuthenticatedUser resolves that id once per browser and caches the result in
 * a weak map. logIn and logOut keep the record, the cookie and the cache in step, and authRequired
 * gates pages on the result. Passwords are stored as salted PBKDF2-HMAC-SHA256 hashes and compared
 * in constant time.
 */
package de.qualelin.docsrv.model

import de.qualelin.docsrv.ui.auth.LoginForm
import de.qualelin.docsrv.ui.auth.MenuBar
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import de.qualelin.docsrv.ui.navigateTo
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.WeakHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar
import kweb.state.render
import kweb.util.json
import org.litote.kmongo.deleteOneById
import org.litote.kmongo.findOneById
import org.litote.kmongo.save

/** The cookie naming the browser's [LoginSession]. */
const val SESSION_COOKIE = "docsrv_session"

/** Per browser the id of its login session and its user, once read or logged in. */
private val logins = WeakHashMap<WebBrowser, Pair<String, User>>()

/**
 * The logged-in user of [browser]: remembered, else the one whose stored session the cookie of the
 * page request names.
 */
fun getAuthenticatedUser(browser: WebBrowser): User? = synchronized(logins) {
    // Only a successful lookup is cached; a missing cookie, session or user gives null and is
    // tried again on the next call. The cookie read is the one sent with the page request, so a
    // cookie that logIn sets later reaches this code only through the cache.
    logins[browser] ?: browser.httpRequestInfo.cookies[SESSION_COOKIE]?.let { sid ->
        mongoDb.sessions.findOneById(sid)?.userId?.let { mongoDb.users.findOneById(it) }?.let { sid to it }
    }?.also { logins[browser] = it }
}?.second

@JvmName("authenticatedUserOf") fun WebBrowser.getAuthenticatedUser(): User? = getAuthenticatedUser(this)
@get:JvmName("authenticatedUserProperty") val WebBrowser.authenticatedUser: User? get() = getAuthenticatedUser(this)

/**
 * Delegates to the UI's language detection, which also caches per browser.
 */
fun getSessionLanguage(browser: WebBrowser): Locale = getOrDetectBrowserLanguage(browser)
@JvmName("sessionLanguageOf") fun WebBrowser.getSessionLanguage(): Locale = getSessionLanguage(this)
@get:JvmName("sessionLanguageProperty") val WebBrowser.sessionLanguage: Locale get() = getSessionLanguage(this)

/** Stores a new session for [user], names it in the browser's cookie (30 days) and remembers the user. */
fun logIn(browser: WebBrowser, user: User) {
    // The cookie carries only the session's fresh ObjectId, never the user id.
    val session = LoginSession(newId(), user._id, Instant.now()).also { mongoDb.sessions.save(it) }
    // A max-age of 2592000 seconds is 30 × 86400, that is 30 days.
    browser.callJsFunction("document.cookie = {};", "$SESSION_COOKIE=${session._id}; path=/; max-age=2592000; SameSite=Lax".json)
    synchronized(logins) { logins[browser] = session._id!! to user }
}

/** Deletes the browser's session, clears its cookie and forgets its user. */
fun logOut(browser: WebBrowser) {
    // Prefers the cached session id and falls back to the request cookie when this browser never
    // resolved its user.
    val sid = synchronized(logins) { logins.remove(browser) }?.first ?: browser.httpRequestInfo.cookies[SESSION_COOKIE]
    sid?.let { mongoDb.sessions.deleteOneById(it) }
    browser.callJsFunction("document.cookie = {};", "$SESSION_COOKIE=; path=/; max-age=0".json)
}

/**
 * Renders [block] under a menu bar for a logged-in browser, else a login form that renders it
 * once logged in. Goes to /install while nothing is installed.
 */
fun ElementCreator<*>.authRequired(block: (ElementCreator<*>) -> Unit) {
    if (!mongoDb.isInstalled) return browser.navigateTo("/install")
    // Starts with the user known now; LoginForm receives this KVar, and setting it renders the
    // block in place of the form.
    val user = KVar(browser.authenticatedUser)
    // Kweb's render skips null values, so it renders on whether a user is logged in.
    render(user.map { it != null }) { loggedIn ->
        if (!loggedIn) LoginForm(user)(this) else {
            // Reached only when the mapped value is true, that is when user.value is set.
            MenuBar(user.value!!)(this)
            block(this)
        }
    }
}

/**
 * The iteration count is not stored in the hash string, so changing it makes checkPassword fail
 * for every existing hash.
 */
private const val ITERATIONS = 120_000

private fun pbkdf2(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

/** A salted PBKDF2 hash of [password]: "salt:hash", both base64. */
fun hashPassword(password: String): String {
    // A fresh 16-byte random salt per call, so equal passwords give different hashes.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val b64 = Base64.getEncoder()
    // The result is 24 base64 characters of salt, a colon, then 44 characters for the 32-byte
    // hash.
    return b64.encodeToString(salt) + ":" + b64.encodeToString(pbkdf2(password, salt))
}

/** Whether [password] matches a [hash] made by [hashPassword]; a malformed hash matches nothing. */
fun checkPassword(password: String, hash: String): Boolean = runCatching {
    // Fewer than two parts, or invalid base64, throws and ends in false through runCatching; parts
    // after the second are ignored.
    val (salt, expected) = hash.split(":").map { Base64.getDecoder().decode(it) }
    // MessageDigest.isEqual takes the same time wherever the bytes differ.
    MessageDigest.isEqual(pbkdf2(password, salt), expected)
}.getOrDefault(false)
