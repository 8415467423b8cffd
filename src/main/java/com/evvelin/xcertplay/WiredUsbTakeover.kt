package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import com.evvelin.xcertplay.network.ElevatedShell
import com.evvelin.xcertplay.orchestration.UsbHolderFinder

/**
 * Frees the iPhone's USB device when another app holds it: finds the holder through an elevated
 * shell and, once the person agrees, force-stops it. [stoppedAt] (read and written under this
 * object's monitor) keeps a package from being offered twice within ten minutes.
 */
object WiredUsbTakeover {
    sealed class Outcome {
        abstract val detail: String

        data class Stopped(val packageName: String) : Outcome() {
            override val detail get() = "stopped $packageName"
        }

        data class Declined(val packageName: String) : Outcome() {
            override val detail get() = "the person kept $packageName running"
        }

        data class Failed(val packageName: String, val reason: String) : Outcome() {
            override val detail get() = "could not stop $packageName: $reason"
        }

        /** No holder was found; [takeoverOffered] is false when a shell ran but nothing held the node. */
        data class NoHolder(val log: String, val takeoverOffered: Boolean = true) : Outcome() {
            override val detail get() = "no app found holding the iPhone's USB ($log)"
        }
    }

    /** Package name to the elapsed time it was force-stopped. */
    val stoppedAt = HashMap<String, Long>()

    /**
     * The process with [node] open, and the shell that found it (null when no shell opened; the
     * reason goes to [log]). The caller closes the shell.
     */
    fun findHolder(context: Context, node: String, log: MutableList<String>): Pair<UsbHolderFinder.Holder?, ElevatedShell.Channel?> {
        val channel = ElevatedShell.open(context, log) ?: return null to null
        val lines = channel.run(
            "for p in /proc/[0-9]*; do ls -l \$p/fd 2>/dev/null | grep -q ' $node\$' && " +
                "echo \${p#/proc/} \$(tr '\\0' ' ' < \$p/cmdline); done",
        )
        log.add("holders=${lines.size}")
        return UsbHolderFinder.pick(lines, context.packageName) to channel
    }

    fun forceStop(channel: ElevatedShell.Channel, packageName: String): Outcome {
        val output = channel.run("am force-stop $packageName").joinToString(" ")
        if (output.contains("Error", ignoreCase = true) || output.contains("Exception")) {
            return Outcome.Failed(packageName, output)
        }
        synchronized(this) { stoppedAt[packageName] = SystemClock.elapsedRealtime() }
        return Outcome.Stopped(packageName)
    }
}
