/*
 * Tests the update path against a local HttpServer whose single handler returns whatever answer
 * holds at request time, so each test sets answer before calling UpdateChecker.check. check
 * fetches update.json under the base, parses it with MiniJson and compares its versionCode with
 * the installed code. It returns Available, UpToDate or Failed. ApkInstaller.verify then checks a
 * downloaded file's presence, SHA-256 and package.
 */
package com.evvelin.xcertplay.update

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

/** The update check against a server on 127.0.0.1, the JSON reader, and the APK verification. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private var answer: Pair<Int, String> = 200 to ""
    /**
     * Port 0 lets the system choose a free port; JUnit builds a fresh instance, and so a fresh
     * server, for each test, which stop shuts down.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/updates/update.json") { exchange ->
            val body = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/updates"

    @After
    fun stop() = server.stop(0)

    private fun manifest(code: Int, sha: String = "ab".repeat(32)) =
        """{"versionCode": $code, "versionName": "1.$code", "apk": "app-$code.apk", "sha256": "$sha", "size": 1234, "notes": "line\nnext \u00e9"}"""

    @Test
    fun newerVersionIsAvailableWithTheApkAddressResolvedAgainstTheBase() {
        answer = 200 to manifest(7)
        val outcome = UpdateChecker.check(base, 6) as UpdateChecker.Outcome.Available
        // The apk name is resolved against the base, giving the base plus /app-7.apk.
        assertEquals("http://127.0.0.1:${server.address.port}/updates/app-7.apk", outcome.apkUrl)
        assertEquals(7, outcome.manifest.versionCode)
        assertEquals("1.7", outcome.manifest.versionName)
        assertEquals(1234L, outcome.manifest.size)
        assertEquals("line\nnext é", outcome.manifest.notes)
        // A trailing slash on the base makes no difference.
        assertTrue(UpdateChecker.check("$base/", 6) is UpdateChecker.Outcome.Available)
    }

    @Test
    fun sameOrOlderVersionIsUpToDate() {
        answer = 200 to manifest(7)
        // UpToDate is a single instance, so identity is checked; an installed code equal to or
        // above 7 both count.
        assertTrue(UpdateChecker.check(base, 7) === UpdateChecker.Outcome.UpToDate)
        assertTrue(UpdateChecker.check(base, 9) === UpdateChecker.Outcome.UpToDate)
    }

    @Test
    fun serverErrorsAndBadManifestsFailWithTheirReason() {
        answer = 404 to "gone"
        // A non-200 status becomes a Failed whose reason names the exception type and the status.
        assertEquals("IOException: HTTP 404", (UpdateChecker.check(base, 1) as UpdateChecker.Outcome.Failed).reason)
        answer = 200 to "{\"versionCode\": 3"
        assertTrue((UpdateChecker.check(base, 1) as UpdateChecker.Outcome.Failed).reason.startsWith("update.json is not valid JSON"))
        answer = 200 to manifest(3, sha = "not-a-sha")
        assertEquals("update.json lacks a valid sha256", (UpdateChecker.check(base, 1) as UpdateChecker.Outcome.Failed).reason)
        answer = 200 to "[1, 2]"
        assertEquals("update.json is not a JSON object", (UpdateChecker.check(base, 1) as UpdateChecker.Outcome.Failed).reason)
        // A connection to port 1 is expected to fail, and check reports that as Failed instead of
        // throwing.
        assertTrue(UpdateChecker.check("http://127.0.0.1:1/", 1) is UpdateChecker.Outcome.Failed)
    }

    @Test
    fun miniJsonReadsValuesAndRejectsMalformedText() {
        val value = MiniJson.parse(""" { "a": [1, -2.5e1, true, false, null], "b": {"c": "x\"\\\/\u0041"} } """) as Map<*, *>
        // Numbers without a fraction or exponent come back as Long, and others come back as
        // Double: -2.5e1 is -25.0.
        assertEquals(listOf(1L, -25.0, true, false, null), value["a"])
        assertEquals(mapOf("c" to "x\"\\/A"), value["b"])
        // Each text is malformed in a different way, including trailing content after a complete
        // value.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "tru", "\"open", "1 2", "{\"a\":1}x")) {
            try {
                MiniJson.parse(bad)
                fail("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    /**
     * Size 4 matches the four bytes the verification test writes.
     */
    private fun available(sha: String) = UpdateChecker.Outcome.Available(
        UpdateChecker.Manifest(2, "2", "app.apk", sha, 4, null), "http://127.0.0.1/app.apk",
    )

    @Test
    fun verificationRefusesAMissingFileAWrongChecksumAndAFileThatIsNoApk() {
        val apk = File(context.cacheDir, "update/test.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertTrue(ApkInstaller.verify(context, File(context.cacheDir, "none.apk"), available(sha)) is ApkInstaller.Verification.Error)
        assertTrue(ApkInstaller.verify(context, apk, available("00".repeat(32))) === ApkInstaller.Verification.ShaMismatch)
        // The upper-case checksum passes, so the hex comparison ignores case; the file then fails
        // the package check, reporting no package where this app's was expected.
        val mismatch = ApkInstaller.verify(context, apk, available(sha.uppercase())) as ApkInstaller.Verification.PackageMismatch
        assertEquals(null, mismatch.actual)
        assertEquals(context.packageName, mismatch.expected)
    }
}
