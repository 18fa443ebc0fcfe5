// Stand-in for Firebase Storage (a server): a small working replacement doing real file work in a folder,
// the bucket, named by the system property `storage.root` (read at each use; when unset, a temporary
// folder made once per process).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files

class FirebaseStorage internal constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    internal companion object {
        val instance = FirebaseStorage()
        private val tempBucket: File by lazy { Files.createTempDirectory("storage").toFile() }

        fun bucket(): File =
            (System.getProperty("storage.root")?.takeIf { it.isNotEmpty() }?.let(::File) ?: tempBucket).absoluteFile.normalize()
    }
}

/** A path in the bucket, without leading or trailing slashes ("" is the root). */
class StorageReference internal constructor(private val path: String) {
    private val file: File
        get() = if (path.isEmpty()) FirebaseStorage.bucket() else File(FirebaseStorage.bucket(), path)

    fun child(path: String) =
        StorageReference((this.path.split('/') + path.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** The files directly in this folder (none when the folder is missing, as Firebase answers). */
    fun listAll(): Task<ListResult> = task {
        ListResult(file.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map { child(it.name) })
    }

    /** Copies this file of the bucket into [destination]. */
    fun getFile(destination: File): Task<File> = task {
        val source = existing()
        destination.absoluteFile.parentFile?.mkdirs()
        source.copyTo(destination, overwrite = true)
    }

    /** Copies the file named by a file: [uri] into the bucket at this path. */
    fun putFile(uri: Uri): Task<File> = task {
        val source = uri.path?.takeIf { uri.scheme == null || uri.scheme == "file" }?.let(::File)
        if (source == null || !source.isFile) throw FileNotFoundException("No such file to upload: $uri")
        val target = file
        target.parentFile?.mkdirs()
        source.copyTo(target, overwrite = true)
    }

    fun delete(): Task<Void> = task<Void> {
        if (!existing().delete()) throw IOException("Could not delete $this")
        null
    }

    /** The bytes of this file; fails when it is missing or larger than [maxDownloadSizeBytes]. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = task {
        val source = existing()
        if (source.length() > maxDownloadSizeBytes) {
            throw IOException("$this is ${source.length()} bytes, over the limit of $maxDownloadSizeBytes")
        }
        source.readBytes()
    }

    override fun toString() = "gs://${FirebaseStorage.bucket().name}/$path"

    private fun existing(): File = file.takeIf { it.isFile } ?: throw FileNotFoundException("Object does not exist: $this")

    private fun <T> task(work: () -> T?): Task<T> =
        try {
            Tasks.forResult<T>(work())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}

class ListResult internal constructor(val items: List<StorageReference>)
