package com.evvelin.xcertplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** The redaction of the diagnostic report, the phone download server and the report's files. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticReportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun redactionMasksCredentialsAddressesAndTokensButKeepsTheLogShape() {
        val line = "12-16 17:59:41.123  812  830 I Wifi: password=hunter22 ssid=\"Anna home\" peer 02:1a:3b:4c:5d:6e " +
            "at 192.168.43.17 fe80::1a2b:3c4d mail anna@example.org key 0123456789abcdef0123456789abcdef"
        assertEquals(
            "12-16 17:59:41.123  812  830 I Wifi: password=[redacted] ssid=[redacted] peer 02:1a:3b:xx:xx:xx " +
                "at 192.168.x.x fe80:[ipv6] mail [e-mail] key [token]",
            DiagnosticRedactor.redact(line),
        )
        assertEquals("connect 127.0.0.1:5555 /sys/devices/platform/soc/a600000.ssusb/a600000.dwc3",
            DiagnosticRedactor.redact("connect 127.0.0.1:5555 /sys/devices/platform/soc/a600000.ssusb/a600000.dwc3"))
        assertNull(DiagnosticRedactor.redact("-----BEGIN PRIVATE KEY-----"))
        assertTrue(DiagnosticRedactor.reportHealthLine().startsWith("Redaction: on"))
    }

    @Test
    fun scrubbingMasksTheInstallSecretsAndKeepsBuildIdentifiersOnlyInTheHeader() {
        val text = "Phone: Anna's iPhone joined AnnaNet with Secret123\nbuild: eng.0123456789abcdef0123456789abcdef"
        val secrets = listOf("Secret123", null, "", "Anna's iPhone", "ab")
        val body = DiagnosticRedactor.scrubReport(text, secrets, keepEnvironmentKeys = false)
        assertEquals("Phone: [secret] joined AnnaNet with [secret]\nbuild: eng.[token]", body)
        val header = DiagnosticRedactor.scrubReport(text, secrets, keepEnvironmentKeys = true)
        assertTrue(header.endsWith("eng.0123456789abcdef0123456789abcdef"))
        assertEquals("--- Connection log ---\n[masked 9 chars]\n", DiagnosticRedactor.maskWholeReport("--- Connection log ---\nsecret ok\n"))
    }

    @Test
    fun genericDeviceLabelsAreTheOnesThatNameNobody() {
        for (name in listOf("iPhone", "iPhone 15 Pro Max", "Car Kit", "BYD", "")) assertTrue(name, DiagnosticRedactor.isGenericDeviceLabel(name))
        for (name in listOf("Anna's iPhone", "Kofi", "iPhone von Lena")) assertFalse(name, DiagnosticRedactor.isGenericDeviceLabel(name))
    }

    @Test
    fun phoneDownloadServesTheReportOnlyAtItsTokenUntilStopped() {
        val server = DiagnosticReportHttp.Server(InetAddress.getLoopbackAddress(), "report é".toByteArray(), "0123456789abcdef")
        server.start()
        val base = "http://127.0.0.1:${server.socket.localPort}"
        val ok = URL("$base/r/0123456789abcdef").openConnection() as HttpURLConnection
        assertEquals(200, ok.responseCode)
        assertEquals("report é", ok.inputStream.readBytes().toString(Charsets.UTF_8))
        assertEquals(404, (URL("$base/r/ffffffffffffffff").openConnection() as HttpURLConnection).responseCode)
        server.stop()
        val refused = runCatching { (URL("$base/r/0123456789abcdef").openConnection() as HttpURLConnection).responseCode }
        assertTrue(refused.exceptionOrNull() is IOException)
        assertNull(DiagnosticReportHttp.chooseAddress(emptyList()))
    }

    @Test
    fun logcatLinesAreCondensedToTheNewestWithRepeatsCounted() {
        val lines = listOf(
            "12-16 10:00:00.000  1  1 I A: start",
            "12-16 10:00:01.000  1  1 W A: retry",
            "12-16 10:00:02.000  1  1 W A: retry",
            "12-16 10:00:03.000  1  1 W A: retry",
            "12-16 10:00:04.000  1  1 I A: done",
        )
        assertEquals(
            listOf("12-16 10:00:01.000  1  1 W A: retry", "    (repeated 2 more times)", "12-16 10:00:04.000  1  1 I A: done"),
            DiagnosticEnvironment.condense(lines, 3),
        )
    }

    @Test
    fun sessionLogsDisplaySnapshotAndUsbExportUseTheirFiles() {
        SessionLogFile(context).append("first")
        val second = SessionLogFile(context)
        second.append("second\n")
        val logs = File(context.filesDir, "logs")
        assertEquals(listOf("first\n", "second\n"), SessionLogFile.REPORT_NAMES.map { File(logs, it).readText() })

        assertEquals("(no display negotiation recorded)", DisplayDiagnosticSnapshot.report(context))
        context.getSharedPreferences("diplay_display_diagnostics", 0).edit()
            .putString("attempt", "a1").putString("decoder", "t decoder=c2.hevc").apply()
        assertEquals("attempt: a1\nphone: (not reported)\ndecoder: t decoder=c2.hevc\noutput: (not reported)", DisplayDiagnosticSnapshot.report(context))

        // No USB drive here, so the report goes to the head unit's shared storage.
        val result = DiagnosticUsbExport.export(context, "r.txt", "text")
        assertEquals(DiagnosticUsbExport.Kind.INTERNAL_SHARED, result.kind)
        assertEquals("text", File(result.path).readText())
    }
}
