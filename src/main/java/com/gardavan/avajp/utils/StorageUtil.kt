/*
 * Stores files under the app's private files directory: imported photos, imported track files, and
 * GPX files keyed by activity id. Photos are first written as .heic and then turned into .jpg by a
 * suspending wrapper around a callback-based converter, which resumes once the JPEG is saved or
 * the file is renamed. The path builders for reading use the same folder layout as the writers, so
 * checkActivityGPX and photoList find what was saved. Each writer calls createDir first, so
 * missing folders are made.
 */
package com.gardavan.avajp.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import linc.com.heifconverter.HeifConverter
import okhttp3.ResponseBody
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Charsets

class StorageUtil {
    companion object {
        /**
         * Names the photo with a random UUID and writes it to photos/<path>/<id>.heic before
         * converting it. The id is returned even when the stream can't be opened and nothing is
         * written.
         */
        suspend fun uploadToStorage(context: Context, uri: Uri, path: String) : String{
            val photoId = UUID.randomUUID().toString()

            // The trailing separator matters: convertToJPG joins folder and file name by plain
            // string concatenation.
            val folder = context.filesDir.path + File.separator + "photos" + File.separator + path + File.separator  // folder for photo sorage

            val contentResolver = context.contentResolver
            var bytes: ByteArray
            contentResolver.openInputStream(uri)?.use { input ->
                bytes = input.readBytes()
                createDir(folder)

                val file = File(File(folder), photoId + ".heic")
                file.writeBytes(bytes)

                // The converter hands back its result through a callback; convertToJPG returns
                // once the JPEG is written.
                convertToJPG(context, folder, photoId)
            }
            return photoId
        }

        /**
         * Accepts a track only if it is longer than the header and that header looks like FIT (its
         * last three decoded characters) or XML (it starts with "<?xml"). Accepted bytes go to the
         * fixed name aFileTrack, replacing any earlier one. A file of 12 bytes or fewer, or one
         * that can't be opened, returns false.
         */
        suspend fun checkAndMoveTrack(context: Context, uri: Uri): Boolean {
            val headerLength = 12 // length of track file type header

            val folder = context.filesDir.path + File.separator + File.separator  // folder for track sorage

            val contentResolver = context.contentResolver

            contentResolver.openInputStream(uri)?.use { input ->
                val allBytes = input.readBytes()
                if (allBytes.size > headerLength) {
                    val headBytes = arrayListOf<Byte>()
                    allBytes.forEachIndexed { index, byte ->
                        if (index < headerLength)
                            headBytes.add(byte)
                    }

                    // Decoding the header as UTF-8 lets both checks compare plain text, e.g. a GPX
                    // file starting "<?xml version" passes on take(5).
                    val fileHead = String(headBytes.toByteArray(), charset = Charsets.UTF_8)

                    if ((fileHead.takeLast(3) == "FIT") || (fileHead.take(5) == "<?xml")) {
                        createDir(folder)

                        val file = File(File(folder), "aFileTrack")
                        file.writeBytes(allBytes)
                    } else {
                        return false
                    }
                    return true
                }
            }
            return false
        }
        
        /**
         * Writes the text to activity/gpx/<activityId>.gpx, replacing any existing file; this is
         * the location checkActivityGPX tests with its default path.
         */
        suspend fun saveActivityGPX(context: Context, data: String, activityId: Int ) {
            val dirName = context.filesDir.path + File.separator + "activity" + File.separator + "gpx" + File.separator
            createDir(dirName)

            val file = File(File(dirName), activityId.toString() + ".gpx")
            file.writeText(data)
        }
        
        /**
         * Streams the response body into <path>/gpx/<activityId>.gpx in 4096-byte chunks, logging
         * the running total against contentLength, which OkHttp reports as -1 when the length is
         * unknown. Returns true only once the loop reaches end of stream and the output is
         * flushed.
         */
        fun writeActivityGpx(context: Context, activityId: Int, body: ResponseBody, path: String = "activity"): Boolean {
            val dirName = context.filesDir.path + File.separator + path + File.separator + "gpx" + File.separator
            val file: File = File(File(dirName), activityId.toString() + ".gpx")
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            createDir(dirName)

            return try {
                try {
                    val buffer = ByteArray(4096)
                    val fileSize = body.contentLength()
                    var fileSizeDownloaded: Long = 0
                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(file)
                    while (true) {
                        val read: Int = inputStream.read(buffer)
                        if (read == -1) {
                            break
                        }
                        outputStream.write(buffer, 0, read)
                        fileSizeDownloaded += read.toLong()
                        Log.d("track", "file download: $fileSizeDownloaded of $fileSize")
                    }
                    outputStream.flush()
                    true
                } catch (e: IOException) {
                    Log.e("track", "Track body reading: $e")
                    false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                Log.e("track", "Track body saving $e")
                false
            }
        }
        
        /**
         * Reports only whether the file exists; its contents are not checked.
         */
        fun checkActivityGPX(context: Context, objectId: Int, path: String = "activity"): Boolean {
            val dirName = context.filesDir.path + File.separator + path + File.separator + "gpx" + File.separator
            val file: File = File(File(dirName), objectId.toString() + ".gpx")
            return file.exists()
        }

        /**
         * Makes the caller suspend until one resume in each path: after the JPEG is written and
         * the .heic deleted, after a FileNotFoundException renames the .heic to .jpg unchanged, or
         * at once when no .heic exists.
         */
        private suspend fun convertToJPG(context: Context, path: String, image: String) = suspendCoroutine<Unit> { done -> // convert HEIC image to JPG and save it to disk "path", file "image.jpg"
            Log.d("my", "Path source: " + path + image + ".heic")
            val fSourceFile = File(path, image + ".heic")
            val fResultFile = File(path, image + ".jpg")
            if (fSourceFile.exists()) {
                try {
                    HeifConverter.useContext(context)
                        .fromFile(path + image + ".heic")//absolute file path
                        .withOutputFormat(".jpg")//output flag
                        .withOutputQuality(80)
                        .saveResultImage(false)
                        .convert { map ->
                            val bitmap = map["converted_bitmap_heic"] as Bitmap
                            val outputImage = FileOutputStream(fResultFile)
                            // Compresses at quality 80 into <image>.jpg beside the source; the
                            // .heic is deleted only after this write is closed.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputImage)
                            outputImage.flush()
                            outputImage.close()
                            Log.d("my", "Path result: " + path + image + ".jpg")
                            fSourceFile.delete()
                            done.resume(Unit)
                        }
                } catch (e: FileNotFoundException) {
                    Log.d("my", "alredy JPG")
                    fSourceFile.renameTo(fResultFile)
                    done.resume(Unit)
                }
            } else done.resume(Unit)
        }

        /**
         * This is the same folder uploadToStorage uses when its path argument is the track id.
         */
        fun photoPath(context: Context, trackId: Int): String{
            return context.filesDir.path + File.separator + "photos" + File.separator + trackId + File.separator
        }
        /**
         * Lists every file in that folder as a file Uri, with no filtering. A missing folder makes
         * list() return null, which gives an empty list.
         */
        fun photoList(context: Context, trackId: Int): List<Uri> {
            val dir = File(photoPath(context, trackId))

            val photoList = mutableListOf<Uri>()

            dir.list()?.forEach {
                photoList.add(Uri.fromFile(File(dir.path + File.separator + it)))
            }
            return photoList.toList()
        }

        private fun deleteDir(dirName: String) {
            File(dirName).delete()
        }

        /**
         * mkdirs also creates missing parents, e.g. photos/ and photos/<path>/ on the first
         * upload.
         */
        private fun createDir(dirName: String) {
            val dir = File(dirName)
            if(!dir.exists()) {
                dir.mkdirs()
            }
        }
    }
}
