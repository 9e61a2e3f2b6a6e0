/*
 * Runs commands as child processes and builds key, install, uninstall and force-stop helpers on
 * top of exec. exec can prefix "su root" and splits the command on whitespace without a shell, so
 * quotes, pipes and redirection are not interpreted. It reads the output until the process closes
 * it and returns the trimmed text. The helpers judge success from that text, and isRoot decides
 * whether uninstall and force-stop run through su.
 */
package com.xyz.base.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Locale

object CommandUtil {

    /**
     * Blocks the calling thread until the command's output ends, so call it off the main thread.
     */
    @JvmStatic
    fun exec(cmd: String, root: Boolean = false, logResult: Boolean = true): String {
        val sysCmd = if (root) "su root $cmd" else cmd
        if (logResult) {
            L.v(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            L.v("exec cmd \"%s\"", sysCmd)
        }

        val sb = StringBuilder()
        // error output is merged into standard output, so neither pipe can fill up unread
        val process = ProcessBuilder(sysCmd.split(Regex("\\s+")).filter { it.isNotEmpty() }).redirectErrorStream(true).start()
        val br = BufferedReader(InputStreamReader(process.inputStream))
        var line = br.readLine()
        while (line != null) {
            sb.append(line).append("\n")
            line = br.readLine()
        }
        br.close()
        process.destroy()
        // Control characters and spaces are stripped at both ends.
        val result = sb.toString().trim { it <= ' ' }
        if (logResult) {
            if (TextUtils.isEmpty(result)) {
                L.v("NONE")
            } else {
                L.v(result)
            }
            L.v("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
        }
        return result
    }

    /**
     * 系统事件
     * @param [keyCode] KEYCODE_ 参考 KeyEvent
     * @return [Boolean] 执行成功返回 true
     */
    @JvmStatic
    fun sendKeyEvent(keyCode: Int): Boolean {
        // Success means that input printed nothing. Any output, such as an error message, gives
        // false.
        return try {
            val cmd = String.format(Locale.getDefault(), "input keyevent %d", keyCode)
            TextUtils.isEmpty(exec(cmd))
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 安装
     * @param [path] APK 本地路径
     * @param [context] Context
     * @return [Boolean] 安装成功 true
     */
    @JvmStatic
    fun installPackage(path: String, context: Context): Boolean {
        return try {
            // -r replaces an installed package. On N and later, -i names this app as the installer
            // and --user 0 targets user 0.
            val cmd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "pm install -r -i ${context.packageName} --user 0 $path" else "pm install -r $path"
            // The check ignores case, so any output containing "success" counts as installed.
            exec(cmd).lowercase(Locale.getDefault()).contains("success")
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 卸载
     * @param [packageName] 包名
     * @return [Boolean] 卸载成功 true
     */
    @JvmStatic
    fun uninstallPackage(packageName: String): Boolean {
        return try {
            val cmd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "pm uninstall --user 0 $packageName" else "pm uninstall $packageName"
            // The command runs through su only when isRoot finds an su binary.
            exec(cmd, root = isRoot()).lowercase(Locale.getDefault()).contains("success")
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 强行停止
     */
    fun forceStop(packageName: String) {
        // The output is ignored, and unlike the other helpers, exceptions reach the caller.
        val cmd = "am force-stop $packageName"
        exec(cmd, root = isRoot())
    }

    /**
     * 判断手机是否 root
     *
     * @return the boolean 是否 root
     */
    fun isRoot(): Boolean {
        // Returns true only when "which su" prints a path to a file that exists. The whole output
        // is read before the process is destroyed.
        val process = Runtime.getRuntime().exec("which su")
        val exists = File(process.inputStream.readBytes().toString(Charset.defaultCharset()).trim()).exists()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) process.destroyForcibly() else process.destroy()
        return exists
    }

}
