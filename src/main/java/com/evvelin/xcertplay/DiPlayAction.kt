/*
 * Bundles several activity actions into one zero-argument function object. The integer passed at
 * construction picks the branch, and the string argument means something different in each branch:
 * a connection mode, the value passed to HostLaunch.personStopped, clipboard text, or report text.
 * Each branch works through the DiPlayActivity it holds and returns Unit. Only branch 0 checks
 * that the activity is still alive before acting.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.qipay.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.compat.systemService

/**
 * classId 0：重连/改用有线/重新配对；1：停止当前尝试；2：复制命令到剪贴板；其他：分享诊断报告。
 */
class DiPlayAction(classId: Int, activity: DiPlayActivity, str: String) : () -> Any {
    private val classId: Int
    private val activity: DiPlayActivity
    private val str: String

    init {
        this.classId = classId
        this.activity = activity
        this.str = str
    }

    /**
     * This secondary constructor fixes classId to 1, which selects the stop branch. Its parameters
     * come in a different order from the primary constructor.
     */
    constructor(str: String, activity: DiPlayActivity) : this(1, activity, str)

    override fun invoke(): Any {
        when (this.classId) {
            0 -> {
                // All work is skipped once the activity is finishing or destroyed, so a late call
                // cannot start connections or post callbacks for a dead screen.
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    // Any string other than "reconnect" or "use-wired" takes the re-pair path.
                    // Those two strings go straight to connect, and the first flag is true only
                    // for "reconnect".
                    if (str != "reconnect" && str != "use-wired") {
                        if (activity.vendorBluetoothOnly()) {
                            activity.offerVendorGuidance(false)
                        } else {
                            // The paired phone is looked up by the address stored under
                            // "phone_address". When nothing is stored, device stays null and no
                            // unbond is attempted.
                            val address = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                                .getString("phone_address", null)
                            val device: BluetoothDevice? = if (address != null) {
                                // runCatching turns any exception from the adapter lookup or the
                                // bondedDevices query into null rather than letting it propagate.
                                runCatching {
                                    activity.bluetoothAdapterCompat()?.bondedDevices
                                        ?.firstOrNull { it.address == address }
                                }.getOrNull()
                            } else {
                                null
                            }
                            if (device != null) {
                                // 通过反射解除与旧手机的配对
                                try {
                                    BluetoothDevice::class.java.getMethod("removeBond").invoke(device)
                                } catch (e: Throwable) {
                                }
                            }
                            // The stored phone address and name are cleared whether or not a
                            // bonded device was found.
                            activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().remove("phone_address")
                                .remove("phone_name").apply()
                            activity.pendingWireless = true
                            // After an unbond request, the follow-up is posted with a 1500 ms
                            // delay; when there was no device, it is posted with a 0 ms delay.
                            activity.handler.postDelayed(
                                DiPlayActivityLambda6(activity, 8),
                                if (device != null) 1500L else 0L,
                            )
                        }
                    } else {
                        activity.connect(str == "reconnect", false)
                    }
                }
                return Unit
            }
            1 -> {
                // These calls run in order: tell HostLaunch about the string, mark connection
                // progress as stopped, then refresh the status shown by the activity.
                HostLaunch.personStopped(str)
                ConnectionProgress.stopped()
                activity.refreshStatus()
                return Unit
            }
            2 -> {
                // If the clipboard service lookup returns null, the copy is skipped, but the
                // "copied" toast below is still shown.
                val manager = activity.systemService(ClipboardManager::class.java)
                manager?.setPrimaryClip(
                    ClipData.newPlainText(activity.getString(R.string.clipboard_usage_access), str),
                )
                activity.toast(activity.getString(R.string.copied_to_the_car_clipboard_run_the_command_on_your_comput))
                return Unit
            }
            else -> {
                // Reports longer than 200000 characters are cut to their first 200000 and followed
                // by a newline and a truncation note. For example, a 250000-character report is
                // shared as 200000 characters plus the note.
                val text = if (str.length > 200000) {
                    str.take(200000) + "\n" + activity.getString(R.string.diag209_share_truncated, 200000)
                } else {
                    str
                }
                // Any exception thrown while building or starting the share chooser is captured
                // rather than thrown. It is then shown as a toast made of the exception's class
                // name and message.
                val error = runCatching {
                    val intent = Intent("android.intent.action.SEND")
                    intent.type = "text/plain"
                    intent.putExtra("android.intent.extra.TEXT", text)
                    activity.startActivity(
                        Intent.createChooser(intent, activity.getString(R.string.share_diagnostic_report)),
                    )
                }.exceptionOrNull()
                if (error != null) {
                    activity.toast(
                        activity.getString(
                            R.string.diag209_report_failed,
                            error.javaClass.simpleName + ": " + error.message,
                        ),
                    )
                }
                return Unit
            }
        }
    }
}
