package com.evvelin.xcertplay

/**
 * Takes personal data out of the diagnostic report: passwords and other credentials, MAC, IP
 * and e-mail addresses, long tokens, and the install's own secrets (hotspot passwords, phone and
 * Bluetooth names). Lines that carry key material are dropped whole.
 */
object DiagnosticRedactor {
    private val dropped = Regex("(?i)PRIVATE KEY|BEGIN CERTIFICATE")
    private val credential = Regex(
        "(?i)\\b(password|passphrase|passwd|pwd|psk|pin|secret|token|cookie|authorization|serial|b?ssid)(\"?\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;)}\\]]+)"
    )
    private val email = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val mac = Regex("(?i)\\b[0-9a-f]{2}(?:[:-][0-9a-f]{2}){5}\\b")
    private val ipv4 = Regex("\\b(\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b")
    private val ipv6 = Regex("(?i)\\b(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}\\b|\\b(?:[0-9a-f]{1,4}:){1,6}:(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?(?![0-9a-z:])")
    private val hexToken = Regex("\\b[0-9a-fA-F]{32,}\\b")
    private val base64Token = Regex("[A-Za-z0-9+/_=-]{32,}")
    private val genericWords = setOf(
        "iphone", "ipad", "ipod", "apple", "your", "my", "the", "phone", "car", "carkit", "kit", "carplay",
        "bluetooth", "bt", "audio", "media", "headset", "speaker", "handsfree", "hands", "free", "device",
        "unknown", "android", "pro", "max", "plus", "mini", "se", "e", "s", "byd", "dilink",
    )

    /** One header line saying that redaction works, checked on a sample each time. */
    fun reportHealthLine(): String {
        val sample = "password=hunter22 mac 02:1a:3b:4c:5d:6e ip 192.168.43.17 mail a.b@example.org"
        val out = redact(sample).orEmpty()
        val ok = listOf("hunter22", "4c:5d:6e", "43.17", "a.b@example.org").none { it in out }
        return if (ok) "Redaction: on (credentials, MAC/IP/e-mail addresses, tokens, install secrets)"
        else "Redaction: 脱敏降级 / DEGRADED — self-test failed"
    }

    /** The line with its personal data masked, or null when the line must not be kept at all. */
    fun redact(line: String): String? = mask(line, tokens = true)

    /**
     * Masks every given secret, then each line as [redact] does. With [keepEnvironmentKeys] the
     * long identifiers of the head unit's build (board, build and product tokens) are kept.
     */
    fun scrubReport(text: String, secrets: List<String?>, keepEnvironmentKeys: Boolean): String {
        var out = text
        for (secret in secrets.mapNotNull { it?.trim() }.filter { it.length >= 3 }.distinct().sortedByDescending { it.length }) {
            out = out.replace(secret, "[secret]", ignoreCase = true)
        }
        return out.lines().mapNotNull { mask(it, tokens = !keepEnvironmentKeys) }.joinToString("\n")
    }

    /** Every line replaced whole; only the section titles stay. Used when scrubbing failed. */
    fun maskWholeReport(text: String): String = text.lines().joinToString("\n") { line ->
        if (line.isBlank() || (line.startsWith("---") && line.endsWith("---"))) line else "[masked ${line.length} chars]"
    }

    /**
     * True for a name that identifies nobody ("iPhone", "iPhone 15 Pro", "Car Kit"): masking such
     * a name would only blank out common words of the report.
     */
    fun isGenericDeviceLabel(name: String): Boolean {
        val words = name.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        return name.isBlank() || (words.isNotEmpty() && words.all { it in genericWords })
    }

    private fun mask(line: String, tokens: Boolean): String? {
        if (dropped.containsMatchIn(line)) return null
        var out = credential.replace(line) { it.groupValues[1] + it.groupValues[2] + "[redacted]" }
        out = email.replace(out, "[e-mail]")
        out = mac.replace(out) { it.value.substring(0, 8) + ":xx:xx:xx" }
        out = ipv4.replace(out) { if (it.value.startsWith("127.")) it.value else it.groupValues[1] + ".x.x" }
        out = ipv6.replace(out) { it.value.substringBefore(':') + ":[ipv6]" }
        if (tokens) {
            out = hexToken.replace(out, "[token]")
            // Mixed case and digits tell a key or token from a long word or path.
            out = base64Token.replace(out) { m ->
                val v = m.value
                if (!v.startsWith("/") && v.any { it.isDigit() } && v.any { it.isUpperCase() } && v.any { it.isLowerCase() }) "[token]" else v
            }
        }
        return out
    }
}
