package com.alrezo.sinoman.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import java.util.regex.Pattern

class OcrHelper(private val context: Context) {

    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val nikPattern = Pattern.compile("\\b\\d{16}\\b")

    suspend fun extractNikFromImage(bitmap: Bitmap): String? {
        return try {
            // Rotation 0 means the bitmap must already be upright, since ML Kit is not told of any
            // rotation.
            val image = InputImage.fromBitmap(bitmap, 0)

            // Suspends until ML Kit finishes. A failed task throws, which the catch below turns
            // into null.
            val result = textRecognizer.process(image).await()

            // Extract all text from the image
            val allText = result.text
            Log.d("OcrHelper", "Extracted text: $allText")

            // Look for 16-digit numbers that match Indonesian NIK format
            val nikPatterns = listOf(
                // Pattern 1: 16 consecutive digits starting with 3
                Pattern.compile("\\b3[0-9]{15}\\b"),
                // Pattern 2: General 16-digit pattern
                Pattern.compile("\\b[0-9]{16}\\b"),
                // Pattern 3: With optional # prefix
                Pattern.compile("#?([0-9]{16})"),
                // Pattern 4: Four groups of four digits
                Pattern.compile("([0-9]{4}[0-9]{4}[0-9]{4}[0-9]{4})")
            )

            // Patterns run in order, and the first match passing the province check wins. Numbers
            // starting with 3 are therefore preferred. Patterns 3 and 4 have no word boundaries,
            // so they can take the first 16 digits of a longer run.
            for (pattern in nikPatterns) {
                val matcher = pattern.matcher(allText)
                while (matcher.find()) {
                    val candidate = matcher.group().replace("#", "").replace(" ", "")

                    // Validate it's exactly 16 digits
                    if (candidate.length == 16 && candidate.all { it.isDigit() }) {
                        // Additional validation for Indonesian NIK format
                        val provinceCode = candidate.substring(0, 2)
                        // The first two digits must be 11..94. For example, "3201..." gives 32 and
                        // passes, while "0912..." gives 9 and fails.
                        if (provinceCode.toIntOrNull() in 11..94) { // Valid Indonesian province codes
                            Log.d("OcrHelper", "Found valid NIK: $candidate")
                            return candidate
                        }
                    }
                }
            }

            // If no pattern found, take the first 16 digits of any line holding at least 16 digits
            val allDigits = allText.split("\n").map { line ->
                line.replace(Regex("[^0-9]"), "")
            }.filter { it.length >= 16 }

            // Digits are joined across spaces within a line. For example, "3201 0101 0101 0001"
            // becomes 3201010101010001, and any digits after the 16th are ignored.
            for (sequence in allDigits) {
                val candidate = sequence.substring(0, 16)
                val provinceCode = candidate.substring(0, 2)
                if (provinceCode.toIntOrNull() in 11..94) {
                    Log.d("OcrHelper", "Found NIK manually: $candidate")
                    return candidate
                }
            }

            null
        } catch (e: Exception) {
            Log.e("OcrHelper", "Error extracting NIK from image", e)
            null
        }
    }

    /**
     * Call only when no further extraction will run on this helper.
     */
    fun cleanup() {
        textRecognizer.close()
    }
}
