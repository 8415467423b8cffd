/*
 * Works out, stores and checks the name and password of the device's Wi-Fi hotspot, keeping them
 * in one private SharedPreferences file. The name is a saved chosen name, or "QiPlay-" plus a
 * four-character suffix that is either taken from the connected SSID or picked at random, and it
 * is kept once written. The password is a random ten-character string that is stored on first use.
 * Helpers compare a WifiConfiguration against the wanted name and password and rewrite its SSID
 * and key in the same quoting style it already uses. The shared lock keeps every read-then-write
 * of the preferences in order.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiConfiguration
import java.security.SecureRandom

object RenbeDorHotspotName {
    /**
     * Matches only a whole SSID, "QiPlay-" or "FreeAuto-" followed by exactly four ASCII letters
     * or digits; group 1 holds the suffix that suffix() adopts.
     */
    val FREE_AUTO = Regex("""(?:QiPlay|FreeAuto)-([A-Za-z0-9]{4})""")

    val OLD_DIPLAY = Regex("""DiPlay-([A-Za-z0-9]{4})""")

    // Look-alike characters (0/O, 1/I) are left out of the alphabet.
    private const val FREE_AUTO_PASSWORD_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /**
     * Generated passwords have this length, which falls inside the 10..12 range that
     * isValidPassword accepts.
     */
    private const val FREE_AUTO_PASSWORD_LEN = 10

    private const val KEY_PASSWORD = "password"
    /**
     * The flag stays true until consumePasswordRenewal writes false; no code here sets it to true.
     */
    private const val KEY_PASSWORD_RENEWAL_PENDING = "password_renew_pending"
    private const val KEY_SUFFIX = "suffix"
    /**
     * chosenName, suffix, password, saveChosen and consumePasswordRenewal hold this lock;
     * chosenName calls suffix while already holding it, which works because JVM monitors are
     * reentrant.
     */
    val lock = Any()

    /** The saved chosen password if its length is a valid WPA2 passphrase length, else null. */
    fun chosenPassword(context: Context): String? {
        val pwd = prefs(context).getString(KEY_CHOSEN_PASSWORD, null) ?: return null
        return if (pwd.length in 8..63) pwd else null
    }

    fun chosenName(context: Context): String? {
        synchronized(lock) {
            val prefs = prefs(context)
            val raw = prefs.getString(KEY_CHOSEN_NAME, null)
            if (raw.isNullOrBlank()) return null
            // Legacy "RenbeDor-XXXX" / "DiPlay-XXXX" names are migrated to "QiPlay-XXXX".
            val matches = if (raw.startsWith("RenbeDor-")) isValidSuffix(raw.removePrefix("RenbeDor-")) else OLD_DIPLAY.matches(raw)

            // Example: with raw "DiPlay-ab12" and no suffix persisted yet, suffix() adopts and
            // commits "ab12", and the name is rewritten to "QiPlay-ab12". If a different suffix
            // was already persisted, the equality check fails and raw is returned unchanged.
            if (matches) {
                val suffix = suffix(context, raw)
                if (raw == "RenbeDor-$suffix" || raw == "DiPlay-$suffix") {
                    val canonical = "QiPlay-$suffix"
                    prefs.edit().putString(KEY_CHOSEN_NAME, canonical).apply()
                    return canonical
                }
            }
            return raw
        }
    }

    fun classify(connectedSsid: String?, broadcastSsid: String): Kind {
        // Quotes are stripped first, so "\"QiPlay-AB12\"" is compared as QiPlay-AB12; a null or
        // empty SSID gives UNKNOWN.
        val n = unquoted(connectedSsid) ?: return Kind.UNKNOWN
        if (n.isEmpty()) return Kind.UNKNOWN
        // Our own name is checked before the patterns, so a QiPlay name equal to broadcastSsid is
        // OURS, not OTHER_FREE_AUTO.
        if (n == broadcastSsid) return Kind.OURS
        if (FREE_AUTO.matches(n)) return Kind.OTHER_FREE_AUTO
        if (OLD_DIPLAY.matches(n)) return Kind.OLD_DIPLAY
        return Kind.OTHER
    }

    /**
     * True when a password renewal is pending and [applied] already carries the
     * persisted password; the pending renewal is cleared in that case.
     */
    fun consumeRenewalIfApplied(
        context: Context,
        applied: WifiConfiguration?,
    ): Boolean {
        if (!passwordRenewalPending(context) || applied == null) return false
        // This uses persistedPassword rather than password(), so nothing is generated here; with
        // no valid password stored, the renewal stays pending.
        val expectedPwd = persistedPassword(context) ?: return false
        if (!passwordMatches(applied, expectedPwd)) return false

        consumePasswordRenewal(context)
        return true
    }

    fun consumePasswordRenewal(context: Context) {
        synchronized(lock) {
            // commit writes synchronously, so the cleared flag is stored before this returns.
            prefs(context).edit().putBoolean(KEY_PASSWORD_RENEWAL_PENDING, false).commit()
        }
    }

    /** Random string of [len] characters drawn from the password alphabet. */
    fun generatePassword(len: Int = FREE_AUTO_PASSWORD_LEN): String {
        val sb = StringBuilder(len)
        val rng = SecureRandom()
        repeat(len) { sb.append(FREE_AUTO_PASSWORD_ALPHABET[rng.nextInt(FREE_AUTO_PASSWORD_ALPHABET.length)]) }
        return sb.toString()
    }

    // Key management bit 4 is WPA2_PSK.
    fun isPsk(config: WifiConfiguration): Boolean =
        config.allowedKeyManagement != null && (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ||
            config.allowedKeyManagement.get(4))

    fun isQuoted(s: String): Boolean = s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")

    internal fun isValidPassword(pwd: String): Boolean {
        if (pwd.length !in 10..12) return false
        return pwd.all { it in FREE_AUTO_PASSWORD_ALPHABET }
    }

    /** Whitelist gate for the 4-char RenbeDor suffix: ASCII letters and digits only. */
    internal fun isValidSuffix(s: String): Boolean = s.length == SUFFIX_LEN && s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

    /** Did anything in [config] drift from what the steady state should look like?
     *  When [renewal] is true we ALSO require the saved preSharedKey to equal
     *  [desiredPassword]. */
    fun needsChange(
        config: WifiConfiguration,
        desiredName: String?,
        desiredPassword: String,
        renewal: Boolean,
    ): Boolean = unquoted(config.SSID) != desiredName || (renewal && !passwordMatches(config, desiredPassword))

    fun password(context: Context): String = synchronized(lock) {
        // A missing or invalid stored password is replaced by a fresh ten-character one, committed
        // before it is returned so that later calls get the same value.
        persistedPassword(context) ?: run {
            val pwd = generatePassword()
            require(isValidPassword(pwd)) { "bad password" }
            prefs(context).edit().putString(KEY_PASSWORD, pwd).commit()
            pwd
        }
    }

    /**
     * A configuration that is not PSK always counts as matching, so needsChange and
     * consumeRenewalIfApplied compare keys only for PSK networks.
     */
    fun passwordMatches(config: WifiConfiguration, desiredPassword: String): Boolean = !isPsk(config) || unquoted(config.preSharedKey) == desiredPassword

    fun passwordRenewalPending(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_PASSWORD_RENEWAL_PENDING, false)
    }

    /** The stored password when it is valid, else null. */
    fun persistedPassword(context: Context): String? {
        val pwd = prefs(context).getString(KEY_PASSWORD, null) ?: return null
        return if (isValidPassword(pwd)) pwd else null
    }

    fun persistedSuffix(context: Context): String? {
        val sfx = prefs(context).getString(KEY_SUFFIX, null) ?: return null
        return if (isValidSuffix(sfx)) sfx else null
    }

    fun prefs(context: Context): SharedPreferences {
        // Falls back to the given context when applicationContext is null; every method reads the
        // same private file.
        val appContext = context.applicationContext ?: context
        return appContext.getSharedPreferences("free_auto_hotspot_name", Context.MODE_PRIVATE)
    }

    /** Persists the chosen name and password synchronously. */
    @JvmStatic
    fun saveChosen(context: Context, name: String, password: String?) {
        synchronized(lock) {
            prefs(context).edit()
                .putString(KEY_CHOSEN_NAME, name)
                .putString(KEY_CHOSEN_PASSWORD, password)
                .commit()
        }
    }

    /**
     * Keeps the quoting of the existing SSID: an existing "\"Old\"" with desired QiPlay-AB12 gives
     * "\"QiPlay-AB12\"", while a null or unquoted existing value gives the plain name.
     */
    fun ssidValue(existing: String?, desired: String): String = if (existing != null && isQuoted(existing)) "\"$desired\"" else desired

    fun suffix(context: Context, connectedSsid: String? = null): String = synchronized(lock) {
        persistedSuffix(context) ?: run {
            // Adopt the suffix of a broadcast RenbeDor/DiPlay name, else pick a random one.
            val ssid = unquoted(connectedSsid)
            // Sources are tried in order: a FREE_AUTO suffix, then a DiPlay suffix, then a
            // "RenbeDor-" remainder. The check s != it accepts the remainder only when the prefix
            // was really there.
            var candidate: String? = ssid
                ?.let { FREE_AUTO.matchEntire(it)?.groupValues?.get(1) ?: OLD_DIPLAY.matchEntire(it)?.groupValues?.get(1)
                    ?: it.removePrefix("RenbeDor-").takeIf { s -> s != it && isValidSuffix(s) } }
            if (candidate == null) {
                // The password generator is reused with length four; its alphabet has only
                // uppercase letters and digits, so the result passes isValidSuffix.
                candidate = generatePassword(SUFFIX_LEN)
                require(isValidSuffix(candidate)) { "bad suffix" }
            }
            // Once persisted, the suffix wins over any later connected SSID.
            prefs(context).edit().putString(KEY_SUFFIX, candidate).commit()
            candidate
        }
    }

    fun unquoted(s: String?): String? = s?.let { if (isQuoted(it)) it.substring(1, it.length - 1) else it }

    fun withNameAndPassword(config: WifiConfiguration, ssid: String, pwd: String) {
        config.SSID = ssidValue(config.SSID, ssid)
        // The key is rewritten only for PSK configurations, and it is quoted only if the current
        // key was quoted.
        if (isPsk(config)) {
            val current = config.preSharedKey
            config.preSharedKey = if (current != null && isQuoted(current)) "\"$pwd\"" else pwd
        }
    }

    fun name(context: Context, connectedSsid: String?): String {
        val chosen = chosenName(context)
        // A chosen name wins even when it has no QiPlay form; only without one is the suffix
        // worked out, and possibly persisted.
        return chosen ?: "QiPlay-${suffix(context, connectedSsid)}"
    }

    enum class Kind { OURS, OTHER_FREE_AUTO, OLD_DIPLAY, OTHER, UNKNOWN }

    private const val KEY_CHOSEN_NAME = "chosen_name"

    private const val KEY_CHOSEN_PASSWORD = "chosen_password"

    private const val SUFFIX_LEN = 4
}
