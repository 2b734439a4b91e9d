/*
 * Builds a one-page PDF report from a validation record, saves it in the app's external files
 * directory, and returns that file, or null on any failure. generateValidationReport owns the
 * PdfDocument's life: it opens one page, hands that page's canvas to drawValidationReport, then
 * finishes the page before writing and closing the document. drawValidationReport stacks text
 * lines down the page by moving a single baseline. It runs each status code through getStatusText
 * before drawing it.
 */
package com.alrezo.sinoman.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.alrezo.sinoman.api.models.PkpValidationData
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PdfGenerator(private val context: Context) {

    fun generateValidationReport(validationData: PkpValidationData): File? {
        return try {
            val pdfDocument = PdfDocument()
            // 595 by 842 points is the page size, and 1 is the page number. This is the only page,
            // so everything drawn must fit inside this box.
            val pageInfo =
                    PdfDocument.PageInfo.Builder(595, 842, 1).create() // A4 size in points
            val page = pdfDocument.startPage(pageInfo)
            val canvas: Canvas = page.canvas

            // Draw content to canvas
            drawValidationReport(canvas, validationData)

            // The page has to be finished before writeTo runs, because PdfDocument refuses to
            // write while a page is still open.
            pdfDocument.finishPage(page)

            // Save PDF to file
            val fileName = "PKP_Validation_${validationData.nik}_${System.currentTimeMillis()}.pdf"
            // The file name carries the NIK plus the current time in milliseconds, so repeat
            // reports for the same person get separate files instead of overwriting each other.
            val file = File(context.getExternalFilesDir(null), fileName)
            // The stream and the document are closed even when the write fails.
            try {
                FileOutputStream(file).use { fos -> pdfDocument.writeTo(fos) }
            } finally {
                pdfDocument.close()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun drawValidationReport(canvas: Canvas, data: PkpValidationData) {
        val paint =
                Paint().apply {
                    color = Color.BLACK
                    textSize = 12f
                    isAntiAlias = true
                }

        val titlePaint =
                Paint().apply {
                    color = Color.BLACK
                    textSize = 18f
                    isFakeBoldText = true
                    isAntiAlias = true
                }

        val subtitlePaint =
                Paint().apply {
                    color = Color.BLACK
                    textSize = 14f
                    isFakeBoldText = true
                    isAntiAlias = true
                }

        // y is the text baseline, because drawText places text by baseline. The layout runs like
        // this: title at 80, date at 130, section heading at 180, then NIK 205, name 230, status
        // 255, note 280, and the two footer lines at 330 and 355.
        var y = 80f
        val lineHeight = 25f

        // Title
        canvas.drawText("LAPORAN VALIDASI PKP", 50f, y, titlePaint)
        y += lineHeight * 2

        // Date
        val dateFormat = SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale("id", "ID"))
        canvas.drawText("Tanggal: ${dateFormat.format(Date())}", 50f, y, paint)
        y += lineHeight * 2

        // Validation Info Section
        canvas.drawText("INFORMASI VALIDASI", 50f, y, subtitlePaint)
        y += lineHeight

        canvas.drawText("NIK: ${data.nik}", 50f, y, paint)
        y += lineHeight

        canvas.drawText("Nama: ${data.nama}", 50f, y, paint)
        y += lineHeight

        canvas.drawText("Status: ${getStatusText(data.status)}", 50f, y, paint)
        y += lineHeight

        canvas.drawText("Keterangan: ${data.keterangan}", 50f, y, paint)
        y += lineHeight * 2

        // Footer information
        canvas.drawText(
                "Dokumen ini dibuat secara otomatis oleh aplikasi SINOMAN",
                50f,
                y,
                paint
        )
        y += lineHeight

        canvas.drawText(
                "Untuk verifikasi lebih lanjut, silakan kunjungi https://my.pkp.go.id",
                50f,
                y,
                paint
        )
    }

    /**
     * Three known status codes become readable labels. Any other code is printed exactly as
     * received.
     */
    private fun getStatusText(status: String): String {
        return when (status) {
            "ELIGIBLE" -> "Eligible/Layak"
            "TIDAK_ELIGIBLE" -> "Tidak Eligible/Tidak Layak"
            "PERLU_VERIFIKASI" -> "Perlu Verifikasi Manual"
            else -> status
        }
    }
}
