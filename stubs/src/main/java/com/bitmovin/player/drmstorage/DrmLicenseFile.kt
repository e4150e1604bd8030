// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.drmstorage

import java.io.File

/** The stored offline licence (its key set id). */
class DrmLicenseFile(private val file: File) {
    fun read(): ByteArray? = if (file.exists()) file.readBytes() else null

    fun write(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    fun delete() = file.delete()
}

fun createDrmLicenseFile(path: String) = DrmLicenseFile(File(path))
