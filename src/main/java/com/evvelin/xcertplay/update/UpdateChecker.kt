/*
 * Fetches update.json from a base URL, checks its fields and compares its version code with the
 * installed one. check adds a trailing slash to the base URL, loads the manifest through fetch and
 * open, and parses it with MiniJson. Address, network, JSON and field errors come back as
 * Outcome.Failed with a reason instead of being thrown. fetch caps the body at MAX_MANIFEST_BYTES
 * and disconnects when it finishes.
 */
package com.evvelin.xcertplay.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the update server what the newest version is. The server answers `<update_base_url>/update.json`
 * with an object of versionCode, versionName, apk (the APK's address, relative to the base URL),
 * sha256, size and optional notes.
 */
object UpdateChecker {
    private const val MANIFEST = "update.json"
    private const val MAX_MANIFEST_BYTES = 64 * 1024

    class Manifest(
        val versionCode: Int,
        val versionName: String,
        val apk: String,
        val sha256: String,
        val size: Long,
        val notes: String?,
    )

    sealed class Outcome {
        /** A newer version; apkUrl is [Manifest.apk] resolved against the base URL. */
        class Available(val manifest: Manifest, val apkUrl: String) : Outcome()
        object UpToDate : Outcome()
        class Failed(val reason: String) : Outcome()
    }

    fun check(baseUrl: String, installedVersionCode: Int): Outcome {
        val base = try {
            URL(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        } catch (e: IOException) {
            return Outcome.Failed("bad address: ${e.message}")
        }
        val json = try {
            MiniJson.parse(fetch(URL(base, MANIFEST)))
        } catch (e: IOException) {
            return Outcome.Failed("${e.javaClass.simpleName}: ${e.message}")
        } catch (e: IllegalArgumentException) {
            return Outcome.Failed("$MANIFEST is not valid JSON: ${e.message}")
        }
        val fields = json as? Map<*, *> ?: return Outcome.Failed("$MANIFEST is not a JSON object")
        val manifest = try {
            // Whole numbers are read only as Long. A value of any other type, a blank apk, a
            // sha256 that is not 64 hex digits, or a size of 0 or less throws missing(). That
            // exception ends up in the IllegalArgumentException catch below.
            Manifest(
                versionCode = (fields["versionCode"] as? Long)?.toInt() ?: throw missing("versionCode"),
                versionName = fields["versionName"] as? String ?: throw missing("versionName"),
                apk = (fields["apk"] as? String)?.takeIf { it.isNotBlank() } ?: throw missing("apk"),
                sha256 = (fields["sha256"] as? String)?.takeIf { it.matches(SHA256) } ?: throw missing("sha256"),
                size = (fields["size"] as? Long)?.takeIf { it > 0 } ?: throw missing("size"),
                notes = fields["notes"] as? String,
            )
        } catch (e: IllegalArgumentException) {
            return Outcome.Failed(e.message ?: "bad $MANIFEST")
        }
        // An equal code also counts as up to date. With installed 12, a manifest code of 12 gives
        // UpToDate and 13 gives Available.
        if (manifest.versionCode <= installedVersionCode) return Outcome.UpToDate
        val apkUrl = try {
            // A relative apk resolves under base. An absolute apk address replaces base entirely.
            URL(base, manifest.apk).toString()
        } catch (e: IOException) {
            return Outcome.Failed("bad apk address: ${e.message}")
        }
        return Outcome.Available(manifest, apkUrl)
    }

    private val SHA256 = Regex("[0-9a-fA-F]{64}")

    private fun missing(field: String) = IllegalArgumentException("$MANIFEST lacks a valid $field")

    /** Opens [url] uncached with 15 s timeouts; anything but 200 is an [IOException]. */
    internal fun open(url: URL): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        // Reading responseCode sends the request, so the timeouts set above must come before it.
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("HTTP $code")
        }
        return connection
    }

    private fun fetch(url: URL): String {
        val connection = open(url)
        try {
            val bytes = connection.inputStream.use { input ->
                val data = input.readNBytesCompat(MAX_MANIFEST_BYTES + 1)
                if (data.size > MAX_MANIFEST_BYTES) throw IOException("$MANIFEST is too large")
                data
            }
            return String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    // InputStream.readNBytes needs Android 13; head units are older.
    private fun java.io.InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (out.size() < limit) {
            // Each read is clamped to the room left, so out never grows past limit.
            val n = read(buffer, 0, minOf(buffer.size, limit - out.size()))
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}
