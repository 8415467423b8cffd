package com.evvelin.xcertplay.orchestration

/** Finds the app that holds the iPhone's USB device node, from the process table. */
object UsbHolderFinder {
    class Holder(val packageName: String, val processName: String, val pid: Int)

    /**
     * Picks the holder from `<pid> <process name>` lines (as the open-file listing of the node
     * gives them): the first process that is not this app and not a system daemon. An Android
     * process name is its package name, optionally followed by `:<sub process>`.
     */
    fun pick(lines: List<String>, ownPackage: String): Holder? =
        lines.asSequence()
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                val pid = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                val process = parts.getOrNull(1) ?: return@mapNotNull null
                Holder(process.substringBefore(':'), process, pid)
            }
            .firstOrNull { it.packageName != ownPackage && it.packageName.contains('.') && !it.packageName.startsWith("/") }
}
