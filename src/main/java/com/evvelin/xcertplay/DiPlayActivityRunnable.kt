/*
 * Runs one of several tasks chosen by classId, reading that task's inputs from four untyped slots
 * that each branch casts to the types it expects, so callers must fill the slots in the order that
 * branch reads them. Branch 0 writes a diagnostic report on a worker thread and then posts a new
 * instance with classId 3 to the UI thread, which shows the save result. Branch 4 runs a generic
 * job and hands its Result to a callback on the UI thread. Branch 2 closes the controller and
 * sink, shuts down executors and stops the session service, in that order. Branch 5 and the
 * fallback branch find and force-stop whatever holds the USB node, always delivering an outcome to
 * the store callback on the UI thread.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.network.ElevatedShell
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.UsbHolderFinder

/**
 * Any classId other than 0 to 5 runs the fallback branch. A null first slot fails the cast in
 * branches 0, 3 and 4, and a slot of the wrong type throws ClassCastException before any work
 * starts.
 */
internal class DiPlayActivityRunnable(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) :
    Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val activity = first as DiPlayActivity
                val context = second as Context?
                val pickedUri = third as Uri?
                val name = fourth as String
                // runCatching also traps the NullPointerException from context!! and the error()
                // below, so a failure reaches branch 3 as a failed Result instead of ending the
                // thread.
                val result = runCatching {
                    val report = activity.buildDiagnosticReportText(context!!)
                    if (pickedUri == null) {
                        // With no picked URI, Q and later write through saveToDownloads. KitKat up
                        // to Q requires a picked location. Older releases write straight into the
                        // public Downloads/RenbeDor folder.
                        if (RealApi.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            CarPlayCover.saveToDownloads(context.contentResolver, name, report)
                        } else if (RealApi.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            // This IllegalStateException becomes a failed Result, so branch 3
                            // shows the dialog that offers to choose a location.
                            error("A save location is required")
                        } else {
                            val directory = java.io.File(
                                android.os.Environment.getExternalStoragePublicDirectory(
                                    android.os.Environment.DIRECTORY_DOWNLOADS,
                                ),
                                "RenbeDor",
                            ).apply { mkdirs() }
                            // The result of mkdirs is ignored. If the folder cannot be created,
                            // writeText throws and that failure is caught above.
                            val file = java.io.File(directory, name)
                            file.writeText(report)
                            Uri.fromFile(file)
                        }
                    } else {
                        // Mode "wt" truncates the target, so a shorter report leaves no tail of an
                        // older file. The elvis operator fires only when openOutputStream returns
                        // null, because use returns Unit after a successful write.
                        context.contentResolver.openOutputStream(pickedUri, "wt")
                            ?.bufferedWriter()?.use { writer -> writer.write(report) }
                            ?: throw java.io.IOException("Report destination is unavailable")
                        pickedUri
                    }
                }
                // The same pickedUri and name are passed on so branch 3 can tell the user where
                // the file went.
                activity.runOnUiThread(DiPlayActivityRunnable(3, activity, result, pickedUri, name))
            }

            1 -> {
                val enabled = first as LinearLayout
                val edit = second as LinearLayout
                val diagnostic = third as MaxHeightScrollView
                val directory = fourth as CarPlayHostActivity

                // offsetDescendantRectToMyCoords throws IllegalArgumentException for a view that
                // is not a descendant, so the branch returns unless edit is an ancestor of
                // enabled.
                generateSequence(enabled.parent) { it.parent }
                    .firstOrNull { it === edit } ?: return
                val adb = android.graphics.Rect()
                enabled.getDrawingRect(adb)
                edit.offsetDescendantRectToMyCoords(enabled, adb)
                // For example, if the top is 300 and dp(24) returns 72, the scroll target is 228.
                // A top of 50 gives -22, which is clamped to 0.
                val scrollX = (adb.top - directory.dp(24)).coerceAtLeast(0)
                diagnostic.scrollTo(0, scrollX)
            }

            2 -> {
                val controller = first as CarPlayController?
                val sink = second as AndroidMediaSink?
                val host = third as CarPlayHostActivity
                @Suppress("UNCHECKED_CAST")
                val done = fourth as (() -> Any?)?
                controller?.close()
                // With no controller the shutdown counts as clean. The sink is closed only after
                // the controller has finished closing.
                val clean = controller?.awaitClosed() ?: true
                sink?.close()
                host.airPlayCommandExecutor.shutdown()
                android.util.Log.i("xcertplay-usb", "shutdown complete clean=$clean")
                host.applicationContext.stopService(
                    Intent(
                        host.applicationContext,
                        DiPlaySessionService::class.java,
                    ),
                )
                host.teardownExecutor.shutdown()
                // done runs on the thread of mainHandler, after both executors have been asked to
                // shut down.
                host.mainHandler.post { done?.invoke() }
            }

            3 -> {
                val activity = first as DiPlayActivity
                @Suppress("UNCHECKED_CAST")
                val saved = second as Result<Uri>
                val pickedUri = third as Uri?
                val name = fourth as String
                // The flag is cleared before the finishing check, so an export is never left
                // marked in progress after the activity goes away.
                activity.exportInProgress = false
                if (activity.isFinishing || activity.isDestroyedCompat()) return
                activity.exportButton?.apply { isEnabled = true; text = activity.getString(R.string.save) }
                if (saved.isSuccess) {
                    // getOrThrow cannot throw here because isSuccess was checked above.
                    val savedUri = saved.getOrThrow()
                    val savedWhere =
                        if (pickedUri == null) "Download/RenbeDor/$name" else activity.getString(R.string.your_report_was_saved_to_the_selected_location)
                    Appearance.dialog(activity)
                        .setTitle(activity.getString(R.string.diagnostic_report_saved))
                        .setMessage(savedWhere)
                        .setPositiveButton(activity.getString(R.string.done), null)
                        .setNeutralButton(activity.getString(R.string.share)) { _, _ -> DiPlayActivity.shareReport(activity, savedUri) }
                        .show()
                } else {
                    Appearance.dialog(activity)
                        .setTitle(activity.getString(R.string.could_not_save_the_report))
                        .setMessage(activity.getString(R.string.check_that_storage_is_available_or_choose_another_save_loc))
                        .setPositiveButton(activity.getString(R.string.choose_location)) { _, _ -> activity.chooseReportDestination() }
                        .setNegativeButton(activity.getString(R.string.close), null)
                        .show()
                }
            }

            4 -> {
                val activity = first as DiPlayActivity
                val context = second as Context?
                @Suppress("UNCHECKED_CAST")
                val work = third as (Context) -> Any?
                @Suppress("UNCHECKED_CAST")
                val endpoint = fourth as (Result<Any?>) -> Unit
                // Any exception from work, including a null context, reaches endpoint as a failed
                // Result on the UI thread.
                val targetKt = runCatching { work.invoke(context!!) }
                activity.runOnUiThread { endpoint.invoke(targetKt) }
            }

            5 -> {
                val channel = first as ElevatedShell.Channel
                val activity = second as CarPlayHostActivity
                @Suppress("UNCHECKED_CAST")
                val store = third as (WiredUsbTakeover.Outcome) -> Unit
                val start = fourth as UsbHolderFinder.Holder
                val stopKt = runCatching { WiredUsbTakeover.forceStop(channel, start.packageName) }
                // A thrown exception becomes a Failed outcome carrying the exception's class name
                // and message.
                val stop = stopKt.getOrElse {
                    WiredUsbTakeover.Outcome.Failed(
                        start.packageName,
                        "${it.javaClass.simpleName}: ${it.message}",
                    )
                }
                // The channel is closed on both success and failure before the outcome is handed
                // to store.
                channel.close()
                activity.runOnUiThread { store(stop) }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val onStatus = first as (String) -> Unit
                val activity = second as CarPlayHostActivity
                @Suppress("UNCHECKED_CAST")
                val store = third as (WiredUsbTakeover.Outcome) -> Unit
                val node = fourth as String
                val log = ArrayList<String>()
                val found = runCatching {
                    WiredUsbTakeover.findHolder(
                        activity.applicationContext,
                        node,
                        log,
                    )
                }.getOrElse { log.add("${it.javaClass.simpleName}: ${it.message}"); null to null }
                val holder = found.first
                val channel = found.second
                onStatus("usb takeover (#282): node=$node holder=${holder?.processName ?: "none"} ${log.joinToString(" ")}")
                // With no channel there is nothing to close, and NoHolder keeps its default for
                // takeoverOffered.
                if (channel == null) {
                    activity.runOnUiThread {
                        store(
                            WiredUsbTakeover.Outcome.NoHolder(
                                log.joinToString(" "),
                            ),
                        )
                    }
                    return
                }
                // A channel without a holder is closed here and reported as NoHolder with
                // takeoverOffered set to false.
                if (holder == null) {
                    channel.close()
                    activity.runOnUiThread {
                        store(
                            WiredUsbTakeover.Outcome.NoHolder(
                                log.joinToString(" "),
                                takeoverOffered = false,
                            ),
                        )
                    }
                    return
                }
                val packageName = holder.packageName
                val now = android.os.SystemClock.elapsedRealtime()
                // A package that was force-stopped within the last ten minutes is not offered again.
                val recentlyStopped = synchronized(WiredUsbTakeover) {
                    val stoppedAt = WiredUsbTakeover.stoppedAt[packageName]
                    stoppedAt != null && now - stoppedAt < 600_000L
                }
                if (recentlyStopped) {
                    channel.close()
                    activity.runOnUiThread {
                        store(
                            WiredUsbTakeover.Outcome.Failed(
                                holder.packageName,
                                "stopped once already within 10 min; not asked again",
                            ),
                        )
                    }
                    return
                }
                // Only on this path does the channel stay open, and ownership of it passes to
                // offerUsbTakeover.
                activity.runOnUiThread {
                    activity.offerUsbTakeover(holder, channel, onStatus, store)
                }
            }
        }
    }
}
