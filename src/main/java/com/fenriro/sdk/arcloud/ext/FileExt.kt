package com.fenriro.sdk.arcloud.ext

import java.io.File
import java.util.zip.ZipFile

/** An effect archive could not be unpacked. */
class UnpackFileException(cause: Throwable) : Exception("Cannot unpack the effect archive", cause)

/** The last path segment without its extension: `.../mask.zip` gives `mask`. */
val String.nameWithoutExtension: String
    get() = substringAfterLast('/').substringBeforeLast('.')

/**
 * Unpacks this zip, which holds one effect folder, into a folder of its name beside it and returns
 * the effect folder there.
 */
fun File.unpackZip(): File = try {
    val target = File(parentFile, nameWithoutExtension)
    ZipFile(this).use { zip ->
        val entries = zip.entries().toList()
        entries.forEach { entry ->
            val out = File(target, entry.name)
            if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) {
                throw SecurityException("Archive entry lies outside the effect folder: ${entry.name}")
            }
            if (entry.isDirectory) {
                out.mkdirs()
            } else {
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
        File(target, entries.first().name.substringBefore('/'))
    }
} catch (e: Exception) {
    throw UnpackFileException(e)
}
