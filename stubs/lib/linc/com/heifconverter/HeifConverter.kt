// Stand-in for HEIF-converter (not served here): decodes an image file (HEIC too, from API 28) with BitmapFactory.
package linc.com.heifconverter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileNotFoundException

// convert runs at once, on the caller's thread; a file that cannot be decoded throws FileNotFoundException.
class HeifConverter private constructor() {
    private lateinit var path: String
    private var format = "jpg"
    private var quality = 100
    private var save = true

    fun fromFile(path: String) = apply { this.path = path }
    fun withOutputFormat(format: String) = apply { this.format = format.removePrefix(".") }
    fun withOutputQuality(quality: Int) = apply { this.quality = quality }
    fun saveResultImage(save: Boolean) = apply { this.save = save }

    fun convert(block: (Map<String, Any?>) -> Unit) {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw FileNotFoundException("Cannot decode $path")
        if (save) {
            val source = File(path)
            File(source.parentFile, source.nameWithoutExtension + "." + format).outputStream().use {
                bitmap.compress(compressFormat(), quality, it)
            }
        }
        block(mapOf("converted_bitmap_heic" to bitmap))
    }

    @Suppress("DEPRECATION")
    private fun compressFormat() = when (format.lowercase()) {
        "png" -> Bitmap.CompressFormat.PNG
        "webp" -> Bitmap.CompressFormat.WEBP
        else -> Bitmap.CompressFormat.JPEG
    }

    companion object {
        fun useContext(context: Context) = HeifConverter()
    }
}
