/*
 * A stateless function object that maps a File to its absolute path string.
 */
package com.melvira.tdlogger.ui

import java.io.File

internal object FileAbsolutePath : (File) -> String {
    override operator fun invoke(f: File): String {
        return f.absolutePath
    }
}
