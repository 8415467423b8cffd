package com.evvelin.xcertplay.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.security.MessageDigest

/**
 * Checks a downloaded APK against what the update server announced and against this install,
 * and hands it to the system's install prompt.
 */
object ApkInstaller {
    private const val APK_TYPE = "application/vnd.android.package-archive"

    sealed class Verification {
        object Ok : Verification()
        object ShaMismatch : Verification()
        class PackageMismatch(val actual: String?, val expected: String) : Verification()
        object SignatureMismatch : Verification()
        class VersionMismatch(val announced: Int, val actual: Int?, val installed: Int) : Verification()
        class Incompatible(val reason: String) : Verification()
        class Error(val reason: String) : Verification()
    }

    /**
     * The file must have the announced SHA-256, be this app, carry the announced version that
     * is newer than the installed one, run on this Android level and be signed like this install.
     */
    fun verify(context: Context, apk: File, available: UpdateChecker.Outcome.Available): Verification = try {
        val pm = context.packageManager
        val announced = available.manifest
        if (!apk.isFile) {
            Verification.Error("file missing")
        } else if (!sha256(apk).equals(announced.sha256, ignoreCase = true)) {
            Verification.ShaMismatch
        } else {
            @Suppress("DEPRECATION")
            val flags = if (RealApi.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apk.path, flags)
            val installed = pm.getPackageInfo(context.packageName, flags)
            val installedCode = versionCode(installed)
            val minSdk = if (RealApi.SDK_INT >= 24) archive?.applicationInfo?.minSdkVersion ?: 0 else 0
            val archiveSigners = signers(archive)
            when {
                archive == null || archive.packageName != context.packageName ->
                    Verification.PackageMismatch(archive?.packageName, context.packageName)
                versionCode(archive) != announced.versionCode || versionCode(archive) <= installedCode ->
                    Verification.VersionMismatch(announced.versionCode, versionCode(archive), installedCode)
                minSdk > RealApi.SDK_INT ->
                    Verification.Incompatible("needs API $minSdk, this head unit has API ${RealApi.SDK_INT}")
                archiveSigners.isEmpty() || archiveSigners.none { it in signers(installed) } ->
                    Verification.SignatureMismatch
                else -> Verification.Ok
            }
        }
    } catch (t: Throwable) {
        Verification.Error("${t.javaClass.simpleName}: ${t.message}")
    }

    /** Opens the system install prompt for the APK; throws when no installer can take it. */
    fun installWithIntent(context: Context, apk: File) {
        val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (RealApi.SDK_INT >= 24) {
            // Android 7 refuses file:// links; the provider shares cacheDir/update only, so an
            // APK kept elsewhere is copied there first.
            val shared = File(context.cacheDir, "update")
            val file = if (apk.parentFile?.canonicalPath == shared.canonicalPath) apk
            else File(shared, apk.name).also { shared.mkdirs(); apk.copyTo(it, overwrite = true) }
            val uri = FileProvider.getUriForFile(context, context.packageName + ".updateprovider", file)
            intent.setDataAndType(uri, APK_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Older installers read the file themselves, so it must be readable by them.
            apk.setReadable(true, false)
            apk.parentFile?.setExecutable(true, false)
            intent.setDataAndType(Uri.fromFile(apk), APK_TYPE)
        }
        context.startActivity(intent)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Int =
        if (RealApi.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode

    /** The signing certificates, with the older ones of a rotated key from Android 9 on. */
    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo?): Set<String> {
        val signatures = if (RealApi.SDK_INT >= 28) {
            info?.signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
        } else {
            info?.signatures
        }
        return signatures.orEmpty().map { it.toCharsString() }.toSet()
    }
}
