/*
 * Keeps one user-chosen folder tree and copies downloaded files into it through the Storage Access
 * Framework. The folder is stored as a string in private shared preferences. isEnabled, folderName
 * and copyFiles read the stored Uri again on each call, so set and clear take effect at once.
 * copyFiles first lists the folder's children by display name, so a file whose name already exists
 * is rewritten in place rather than added twice.
 */
package com.melvira.tdlogger.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File

/**
 * 下载文件的「另存一份」位置：用户用系统文件夹选择器选的目录（SAF 树 Uri）。
 * 未选时只存应用内部目录（[com.melvira.tdlogger.core.download.DownloadPaths]）。
 */
object DownloadTarget {
    private const val PREFS = "tdlogger.settings"
    private const val KEY_TREE = "download_target_tree"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun tree(context: Context): Uri? = prefs(context).getString(KEY_TREE, null)?.let(Uri::parse)

    fun isEnabled(context: Context): Boolean = tree(context) != null

    /** 记住选中的目录，并长期持有它的读写授权。 */
    fun set(context: Context, tree: Uri) {
        // If taking the persistable grant throws, the failure is swallowed and the Uri is still
        // stored.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        prefs(context).edit().putString(KEY_TREE, tree.toString()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_TREE).apply()
    }

    /** 目录的显示名；未选时为空。 */
    fun folderName(context: Context): String {
        val tree = tree(context) ?: return ""
        // The tree Uri is not itself a document, so the root document Uri is built from the tree's
        // document id before it is queried.
        val doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val name = runCatching {
            context.contentResolver.query(doc, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()
        // When the query fails or returns no row, the name falls back to the tail of the document
        // id after its last '/' and then after its last ':'.
        return name ?: DocumentsContract.getTreeDocumentId(tree).substringAfterLast('/').substringAfterLast(':')
    }

    /** 把 [files] 逐个复制进所选目录；单个失败记下原因、不影响其余。 */
    fun copyFiles(context: Context, files: List<File>): SaveResult {
        // With no folder chosen, nothing is copied and the result carries an empty folder name.
        val tree = tree(context) ?: return SaveResult("", 0, emptyList())
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        var copied = 0
        val failures = ArrayList<String>()
        // 同名文件覆盖：目录里已有的按显示名找到后整份重写。
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val existing = runCatching {
            context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> buildMap { while (c.moveToNext()) put(c.getString(1), c.getString(0)) } }
        }.getOrNull().orEmpty()
        for (file in files) {
            runCatching {
                val doc = existing[file.name]?.let { DocumentsContract.buildDocumentUriUsingTree(tree, it) }
                    ?: DocumentsContract.createDocument(context.contentResolver, parent, "text/csv", file.name)
                    ?: error("无法在所选目录里新建 ${file.name}")
                // Mode "wt" truncates, so a rewritten file does not keep trailing bytes from a
                // longer old copy.
                context.contentResolver.openOutputStream(doc, "wt")?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    ?: error("无法写入 ${file.name}")
                // Counts only files whose stream opened and copied without throwing.
                copied++
            }.onFailure { failures.add("${file.name}：${it.message ?: it.javaClass.simpleName}") }
        }
        return SaveResult(folderName(context), copied, failures)
    }
}
