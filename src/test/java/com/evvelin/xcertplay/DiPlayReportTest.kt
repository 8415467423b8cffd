/*
 * Checks the diagnostic export of the launcher screen from start to finish. The document picker
 * request is answered with a fake content URI, the export is awaited by polling exportInProgress,
 * and the test then reads both the bytes written and the dialog that reports the outcome.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** Exporting the diagnostic report from the launcher screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DiPlayReportTest {

    private fun DiPlayActivity.exportTo(uri: Uri): AlertDialog {
        chooseReportDestination()
        val ask = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).clearNextStartedActivities()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.action)
        // The proposed file name is the RenbeDor prefix followed by groups of eight, six and three
        // digits.
        assertTrue(ask.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("RenbeDor-\\d{8}-\\d{6}-\\d{3}\\.txt")))
        // Delivers the picker's answer as though the person had chosen this document.
        shadowOf(this).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
        val deadline = System.currentTimeMillis() + 60_000
        // The export runs off the main thread; polling while draining the looper lets its posted
        // result show, and gives up after a minute.
        while (exportInProgress && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertTrue(!exportInProgress)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun reportIsWrittenToTheChosenDocumentAndCanBeShared() {
        val a = diplay().get()
        val uri = Uri.parse("content://docs.test/report.txt")
        val written = ByteArrayOutputStream()
        // Whatever the activity writes to this URI lands in the in-memory stream.
        shadowOf(a.contentResolver).registerOutputStream(uri, written)
        val saved = a.exportTo(uri)
        val report = written.toString("UTF-8")
        assertTrue(report, report.contains("CarPlay setup: "))
        assertTrue(report, report.contains("--- Environment (captured at export) ---"))
        assertTrue(saved.window!!.decorView.texts().contains(a.getString(R.string.diagnostic_report_saved)))
        shadowOf(a).clearNextStartedActivities()
        // The neutral button shares the report; the chooser wraps a send intent that carries the
        // same URI.
        saved.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aFailedSaveOffersAnotherLocationAndAnExportRunsOnlyOnce() {
        val a = diplay().get()
        val uri = Uri.parse("content://docs.test/full.txt")
        // Opening the output throws, so the save fails just as a full disk would make it fail.
        shadowOf(a.contentResolver).registerOutputStreamSupplier(uri) { throw IllegalStateException("disk full") }
        val failed = a.exportTo(uri)
        assertTrue(failed.window!!.decorView.texts().contains(a.getString(R.string.could_not_save_the_report)))
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        // While one export runs, another request is dropped.
        a.exportInProgress = true
        val other = ByteArrayOutputStream()
        val second = Uri.parse("content://docs.test/second.txt")
        shadowOf(a.contentResolver).registerOutputStream(second, other)
        a.exportDiagnostics(second)
        // Gives a background write the time it would need; no bytes afterwards show that none was
        // started.
        Thread.sleep(200)
        idle()
        assertEquals(0, other.size())
    }
}
