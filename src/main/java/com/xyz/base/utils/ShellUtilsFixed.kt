/*
 * Starts a shell, writes the command and an exit line to its input, and returns the exit code
 * with, on request, what it wrote to stdout and stderr.
 */
package com.xyz.base.utils

import java.io.InputStream
import kotlin.concurrent.thread

/**
 * Runs a shell command through su (isRoot) or sh. Both output streams are drained at the same time,
 * so a command that writes much to either one cannot block.
 */
object ShellUtilsFixed {

    class CommandResult(val result: Int, val successMsg: String?, val errorMsg: String?)

    /**
     * Exit 0 from echo under su means root; if su can't start, the catch gives -1 and so false.
     */
    fun checkRootPermission(): Boolean = execCommand("echo root", true, false).result == 0

    fun execCommand(command: String, isRoot: Boolean, isNeedResultMsg: Boolean): CommandResult {
        return try {
            val process = Runtime.getRuntime().exec(if (isRoot) "su" else "sh")
            var out = ""
            var err = ""
            val outThread = thread { out = process.inputStream.readText() }
            val errThread = thread { err = process.errorStream.readText() }
            // Closing the writer also ends the shell's input, so nothing more is awaited after the
            // exit line.
            process.outputStream.bufferedWriter().use {
                it.write(command)
                it.write("\nexit\n")
            }
            val result = process.waitFor()
            // Joined after waitFor so both strings are complete before they are used.
            outThread.join()
            errThread.join()
            if (isNeedResultMsg) CommandResult(result, out, err) else CommandResult(result, null, null)
        } catch (e: Exception) {
            L.w("execCommand($command) >>> $e")
            CommandResult(-1, null, e.toString())
        }
    }

    private fun InputStream.readText() = bufferedReader().use { it.readText() }
}
