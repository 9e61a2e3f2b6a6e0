/*
 * Robolectric tests of the device, network and package helpers: each test drives a helper through
 * shadowed system services and asserts what it returns, or what Intent, setting or wake lock it
 * leaves behind. The two files under target/ list hosts for the region check's ping, and clear()
 * deletes both after every test so no test sees hosts listed by an earlier one. setVpn() is shared
 * by the region check and the network-state test. Several tests set process-wide state (the
 * check's state, DeviceUtil's impl, CpuInfoReader.file), so steps inside a test rely on the reset
 * calls made in it.
 */
package com.xyz.base.utils

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.xyz.base.TestHost
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.SocketFT
import com.xyz.base.service.cncheck.CNRegionPingCheck
import com.xyz.base.service.cncheck.CNRegionPingCheckManager
import com.xyz.base.utils.kt.installPackageQuietly
import com.xyz.base.utils.kt.uninstallPackageQuietly
import java.io.File
import javax.net.SocketFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceAndPackagesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Hosts listed here one per line answer the ping the region check sends under test; the path
     * is relative to the working directory.
     */
    private val reachable = File("target/ping-reachable")
    /**
     * Hosts listed here act as names that do not resolve.
     */
    private val unknown = File("target/ping-unknown")

    /**
     * Runs after every test, pass or fail; deleting a file that was never written just returns
     * false.
     */
    @After
    fun clear() { reachable.delete(); unknown.delete() }

    /**
     * Gives the active network the VPN transport in the shadowed ConnectivityManager. Nothing
     * undoes it within a test, so it must come after every step that needs a network without a
     * VPN.
     */
    private fun setVpn() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun cnRegionCheck() {
        // The check launched with TestHost must finish before its result is read; no host is
        // listed as reachable yet, so it must end outside the CN region.
        TestHost.start()
        TestHost.await { CNRegionPingCheck.getState() == CNRegionPingCheck.State.COMPLETED }
        assertFalse(CNRegionPingCheckManager.isInCNRegion(context))
        // only the CN hosts answer the tests' ping
        reachable.writeText("www.baidu.com\nwww.qq.com\n")
        // Collects every result the manager passes on after this listener is added, so the later
        // poll can require exactly one true.
        val seen = mutableListOf<Boolean>()
        CNRegionPingCheckManager.addResultListener(object : CNRegionPingCheckManager.OnCNRegionCheckResultChangedListener {
            override fun onChanged(isInCN: Boolean) { seen += isInCN }
        })
        // reset() clears the finished state so start() runs a fresh check that reads the new host
        // list.
        CNRegionPingCheck.reset()
        CNRegionPingCheck.start(context)
        assertTrue(TestHost.await { CNRegionPingCheck.getState() == CNRegionPingCheck.State.COMPLETED })
        assertTrue(CNRegionPingCheckManager.isInCNRegion(context))
        // Polled with await rather than read once, so a delivery that comes after the state turns
        // COMPLETED is still caught.
        assertTrue(TestHost.await { seen == listOf(true) })
        // The outcome is also stored in the preferences file and key asserted here.
        assertTrue(context.getSharedPreferences("abc", Context.MODE_PRIVATE).getBoolean("kkk", false))
        // a host whose name does not resolve prints no statistics and is not reachable
        unknown.writeText("www.google.com\nwww.facebook.com\n")
        // Trace: the CN hosts still answer and the other hosts now fail to resolve, so the fresh
        // run still ends with isInCN true.
        CNRegionPingCheck.reset()
        CNRegionPingCheck.start(context)
        assertTrue(TestHost.await { CNRegionPingCheck.getState() == CNRegionPingCheck.State.COMPLETED })
        assertTrue(CNRegionPingCheck.isInCN())
        // stop leaves a finished check alone; reset clears it; a VPN skips the check
        CNRegionPingCheck.stop()
        assertTrue(CNRegionPingCheck.isInCN())
        CNRegionPingCheck.reset()
        assertFalse(CNRegionPingCheck.isInCN())
        setVpn()
        CNRegionPingCheck.start(context)
        // With a VPN active the state stays IDLE right after start().
        assertEquals(CNRegionPingCheck.State.IDLE, CNRegionPingCheck.getState())
    }

    @Test
    fun socketFactoryFollowsTheGrantedNetwork() {
        val factory = SocketFT(context)
        // The factory's delegate is private and read by reflection, so renaming mSocketFactory
        // breaks this test only at run time.
        val field = SocketFT::class.java.getDeclaredField("mSocketFactory").apply { isAccessible = true }
        // Before any network callback the delegate is the platform default factory.
        assertTrue(field.get(factory) === SocketFactory.getDefault())
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(42)
        // Every callback registered on the shadowed ConnectivityManager hears that network 42
        // became available; if SocketFT registered none, the delegate never changes and the next
        // assertion fails.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(field.get(factory) === network.socketFactory)
        // A socket can still be created through the switched delegate.
        assertNotNull(factory.createSocket())
    }

    @Test
    fun deviceIdentity() {
        // A cpuinfo text with two processors and a Serial line; only the first line and the Serial
        // value are used by the assertions below.
        val cpuinfo = File(context.cacheDir, "cpuinfo").apply {
            writeText("Processor\t: AArch64 Processor rev 4 (aarch64)\nprocessor\t: 0\nBogoMIPS\t: 48.00\n\n" +
                "processor\t: 1\nBogoMIPS\t: 48.00\n\nHardware\t: Amlogic\nSerial\t\t: 01747bc20f182710\n")
        }
        // Points CpuInfoReader at this file; it is not set back, so later reads in the same
        // process see it too.
        CpuInfoReader.file = cpuinfo
        val impl = DeviceUtilImpl()
        // DeviceUtil delegates to the impl set here, so getMac through it must match the impl's
        // own answer.
        DeviceUtil.setImpl(impl)
        assertEquals("01747bc20f182710", DeviceUtil.getCpuSn())
        assertEquals(impl.getMac(), DeviceUtil.getMac())
        // the sn of a box without a SIM is the CPU serial with its check suffix
        assertEquals("01747bc20f182710" + EncodeUtil.md5Encode32("01747bc20f182710").take(6), DeviceUtil.getXyzSn())
        assertEquals("01747bc20f182710", AndroidUtil.cpuSn)
        // The tag is five upper-hex groups of 6, 4, 4, 6 and 16 digits; its first group is the
        // uppercased first six MD5 digits of the first cpuinfo line with the tab and spaces around
        // the colon removed, giving "Processor:AArch64 Processor rev 4 (aarch64)".
        val tag = SvcHelper.deviceTagV2
        assertTrue(tag, tag.matches(Regex("[0-9A-F]{6}(-[0-9A-F]{4}){2}-[0-9A-F]{6}-[0-9A-F]{16}")))
        assertEquals(EncodeUtil.md5Encode32("Processor:AArch64 Processor rev 4 (aarch64)").take(6).uppercase(), tag.take(6))
        // deviceUUID must give the same value on two reads.
        assertEquals(SvcHelper.deviceUUID, SvcHelper.deviceUUID)
        // A known versionName makes the agent's tail predictable.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "3.1"
        val agent = SvcHelper.getUserAgent(context)
        // The agent ends with the MAC with colons removed, a closing parenthesis, the fixed 4.9.3
        // and packageName/3.1.
        assertTrue(agent, agent.endsWith("${DeviceUtil.getMac().replace(":", "")}) 4.9.3 ${context.packageName}/3.1"))
    }

    @Test
    fun networkState() {
        // The default shadow network counts as available, with no VPN and no proxy.
        assertTrue(NetworkUtils.isNetworkAvailable(context))
        assertFalse(NetworkUtils.isVPNOpened(context))
        assertFalse(NetworkUtils.isProxyEnabled(context))
        setVpn()
        assertTrue(NetworkUtils.isVPNOpened(context))
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // With no active NetworkInfo, isNetworkAvailable reports false even though the VPN
        // capabilities set above remain.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.isNetworkAvailable(context))
    }

    @Test
    fun packagesAndShell() {
        val pm = shadowOf(context.packageManager)
        // A package with version 4.2 and one signature whose hex string the signature getter must
        // hand back unchanged.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.other"; versionName = "4.2"
            signatures = arrayOf(Signature("0a0b0c0d"))
        })
        assertTrue(PackageUtils.isInstalled(context, "com.example.other"))
        assertFalse(PackageUtils.isInstalled(context, "com.example.none"))
        assertEquals("4.2", PackageUtils.getPackageVersionName(context, "com.example.other"))
        assertEquals("0a0b0c0d", PackageUtils.getPackageSignature(context, "com.example.other"))
        // An unknown package gives an empty signature rather than an exception.
        assertEquals("", PackageUtils.getPackageSignature(context, "com.example.none"))
        // a quiet uninstall reports through ResultReceiver
        var done: Boolean? = null
        // Returns true once the uninstall is under way; the callback only runs when ResultReceiver
        // gets the status broadcast, delivered here by hand.
        assertTrue(context.uninstallPackageQuietly("com.example.other") { done = it })
        // STATUS_SUCCESS with the package name turns into done = true.
        ResultReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.other"))
        assertEquals(true, done)
        var missing: Boolean? = null
        // For a package that is not installed it returns false and runs the callback with false
        // before returning.
        assertFalse(context.uninstallPackageQuietly("com.example.none") { missing = it })
        assertEquals(false, missing)
        // a file that is no APK is not installed quietly
        val apk = File(context.cacheDir, "a.apk").apply { writeText("x") }
        var installed: Boolean? = null
        // A file that is no APK is refused the same way: false returned and false passed to the
        // callback.
        assertFalse(context.installPackageQuietly(apk) { installed = it })
        assertEquals(false, installed)
        // without the unknown-sources grant the installer goes through InstallStubActivity
        assertFalse(PackageUtils.installApkFile(context, apk.path, false))
        // The stub's intent is taken from the application's queue of started activities.
        val stub = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(InstallStubActivity::class.java.name, stub.component!!.className)
        // Setting up the stub makes it ask for the unknown-sources settings screen for a result.
        val controller = Robolectric.buildActivity(InstallStubActivity::class.java, stub).setup()
        val settings = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // Cancelled while the grant is still missing: the stub shows the failure toast and
        // finishes.
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Fail to install.", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        // granted in the settings screen, which still answers with a cancel: the install goes on
        val granted = Robolectric.buildActivity(InstallStubActivity::class.java, stub).setup()
        // The grant is turned on before the cancel arrives, so the outcome follows the permission,
        // not the result code.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(granted.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Drains every activity started so far; one must view the APK through the package's
        // svc_support provider, whose URI is /root followed by the file's canonical path.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertTrue(started.any { it.data.toString() == "content://${context.packageName}.svc_support/root${apk.canonicalPath}" })
        pm.setCanRequestPackageInstalls(true)
        // With the grant already held, installApkFile starts the viewer itself and returns true.
        assertTrue(PackageUtils.installApkFile(context, apk.path, false))
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("content://${context.packageName}.svc_support/root${apk.canonicalPath}", view.data.toString())
        // the uninstall dialog starts from a context that is no activity
        assertTrue(PackageUtils.uninstallPackage(context, "com.example.other", false))
        assertEquals(Intent.ACTION_DELETE, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        // shell helpers on harmless commands
        assertEquals("hi", CommandUtil.exec("echo hi"))
        // a command with much output and some error output gives both, without blocking
        val script = File(context.cacheDir, "loud.sh").apply { writeText("head -c 200000 /dev/zero | tr '\\0' a\necho; echo Success 1>&2\n") }
        var loud = ""
        // A daemon thread with a 10 s join: if the command blocks, the assertion below fails
        // instead of the build hanging.
        val shell = Thread { loud = CommandUtil.exec("sh ${script.path}", logResult = false) }.apply { isDaemon = true; start() }
        shell.join(10_000)
        // 200000 'a' characters and a newline go to stdout and "Success" to stderr; the result
        // must start with the stdout text and end with the stderr text.
        assertTrue(loud.startsWith("aaaa") && loud.endsWith("Success"))
        // no wlan0 gives no mac rather than a crash
        assertEquals(File("/sys/class/net/wlan0/address").takeIf { it.exists() }?.readText()?.trim(), DeviceUtilImpl().getMacAddress())
        // Exit code 3 comes back in result, and each stream in its own message, trimmed here of
        // its trailing newline.
        val result = ShellUtilsFixed.execCommand("echo out; echo err 1>&2; exit 3", false, true)
        assertEquals(listOf(3, "out", "err"), listOf(result.result, result.successMsg?.trim(), result.errorMsg?.trim()))
    }

    /**
     * A do-nothing accessibility service, needed only as a class to name in the enabled-services
     * setting.
     */
    class Reader : AccessibilityService() {
        override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
        override fun onInterrupt() = Unit
    }

    @Test
    fun androidUtilCalls() {
        AndroidUtil.keepScreenOn(context, true)
        // keepScreenOn(true) holds a wake lock and keepScreenOn(false) releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        AndroidUtil.keepScreenOn(context, false)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putInt("channel", 5) }
        // The metadata holds an Int 5, returned as the string "5"; a missing key gives the
        // default.
        assertEquals("5", AndroidUtil.getApplicationMetaData(context, "channel", "none"))
        assertEquals("none", AndroidUtil.getApplicationMetaData(context, "other", "none"))
        // Enabled twice: the setting must still list the service once, as ":package/class", and
        // the enabled flag becomes 1.
        AndroidUtil.enableAccessibilityService(context, Reader::class.java)
        AndroidUtil.enableAccessibilityService(context, Reader::class.java)
        assertEquals(":${context.packageName}/${Reader::class.java.name}",
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
        assertEquals(1, Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED))
        // A null argument gives false rather than a crash.
        assertFalse(AndroidUtil.isForeground(null, "x"))
        // No USB storage is mounted under Robolectric.
        assertTrue(AndroidUtil.getMountedUsbPath(context).isEmpty())
        // Boot time is wall-clock now minus elapsed realtime, within one second.
        assertTrue(Math.abs(AndroidUtil.systemBootTime() - (System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime())) < 1000)
    }
}
