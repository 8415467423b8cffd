/*
 * Parses by recursive descent over one shared cursor, `i`, into the text. `parse` calls `value`,
 * which looks at the next non-space character and hands off to the object, array, string, number
 * or literal reader. Each reader moves `i` past exactly what it read, so the caller picks up right
 * after it. The `expect` and `next` helpers skip whitespace before they test a delimiter.
 */
package com.evvelin.xcertplay.update

/**
 * The small JSON reader of the update check: objects become maps, arrays lists, numbers Long or
 * Double, strings String, and true/false/null themselves. Malformed text throws
 * IllegalArgumentException.
 */
object MiniJson {
    fun parse(text: String): Any? {
        val parser = Parser(text)
        val value = parser.value()
        parser.space()
        // Only whitespace may follow the value: for "{} x" the object ends at 2, spaces reach 3,
        // and 3 is not 4, so this throws.
        require(parser.i == text.length) { "unexpected text at ${parser.i}" }
        return value
    }

    private class Parser(val s: String) {
        var i = 0

        fun space() {
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        fun value(): Any? {
            space()
            require(i < s.length) { "unexpected end" }
            // Literals are picked by their first letter only; `word` then checks the full
            // spelling, so "tru" throws.
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else throw IllegalArgumentException("unexpected '$c' at $i")
            }
        }

        private fun expect(c: Char) {
            space()
            require(i < s.length && s[i] == c) { "expected '$c' at $i" }
            i++
        }

        private fun next(c: Char): Boolean {
            space()
            if (i < s.length && s[i] == c) { i++; return true }
            return false
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            // Skips the '{' that `value` already saw.
            i++
            if (next('}')) return map
            do {
                space()
                // Keys must be quoted strings. With a repeated key the later value wins, and the
                // key keeps the position of its first appearance.
                val key = string()
                expect(':')
                map[key] = value()
            } while (next(','))
            expect('}')
            return map
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            i++
            if (next(']')) return list
            // A trailing comma, as in "[1,]", makes `value` meet ']' and throw.
            do list.add(value()) while (next(','))
            expect(']')
            return list
        }

        private fun string(): String {
            require(i < s.length && s[i] == '"') { "expected a string at $i" }
            i++
            val out = StringBuilder()
            while (true) {
                require(i < s.length) { "unterminated string" }
                val c = s[i++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        require(i < s.length) { "unterminated string" }
                        when (val e = s[i++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'u' -> {
                                require(i + 4 <= s.length) { "bad \\u escape at $i" }
                                out.append(s.substring(i, i + 4).toInt(16).toChar())
                                i += 4
                            }
                            '"', '\\', '/' -> out.append(e)
                            else -> throw IllegalArgumentException("bad escape '\\$e' at $i")
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Number {
            val start = i
            // Scans greedily, then tries Long before Double: "12" gives 12L, "1.5e3" gives 1500.0,
            // "1e20" gives 1.0E20, and "1-2" fits neither, so it throws.
            while (i < s.length && s[i] in "+-0123456789.eE") i++
            val text = s.substring(start, i)
            return text.toLongOrNull() ?: text.toDoubleOrNull() ?: throw IllegalArgumentException("bad number '$text'")
        }

        private fun word(word: String, value: Any?): Any? {
            require(s.startsWith(word, i)) { "unexpected text at $i" }
            i += word.length
            return value
        }
    }
}
