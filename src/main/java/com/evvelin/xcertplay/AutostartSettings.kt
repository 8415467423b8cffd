package com.evvelin.xcertplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale

/** The vendor pages where the person lets the app start by itself, and MIUI's app-permission page. */
object AutostartSettings {
    /** The autostart page of each vendor, by lower-case [Build.MANUFACTURER]. */
    internal val PAGES: Map<String, ComponentName> = run {
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        val emui = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        val coloros = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        val vivo = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        mapOf("xiaomi" to miui, "redmi" to miui, "huawei" to emui, "honor" to emui, "oppo" to coloros, "realme" to coloros, "vivo" to vivo)
    }

    /** This device's vendor autostart page, or null when there is none or it does not open here. */
    fun vendorIntent(ctx: Context): Intent? =
        PAGES[Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)]
            ?.let { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            ?.takeIf { it.resolveActivity(ctx.packageManager) != null }

    /** MIUI's permission editor for this app, or null where it does not exist. */
    fun miuiPermissionIntent(ctx: Context): Intent? =
        Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", ctx.packageName)
            .takeIf { it.resolveActivity(ctx.packageManager) != null }
}
