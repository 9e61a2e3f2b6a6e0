/*
 * Receives broadcasts whose extras are read as PackageInstaller results, logs those extras, and
 * passes each broadcast to callbacks registered through the companion object. Callbacks added
 * without a package go into a global set and run for every broadcast. Callbacks added with a
 * package run only when the intent's EXTRA_PACKAGE_NAME matches, or for every broadcast when that
 * extra is missing or the device is below Lollipop. The registry is static, so a callback stays
 * registered until remove is called with the same lambda instance.
 */
package com.xyz.base.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Parcelable

class ResultReceiver : BroadcastReceiver() {

    companion object {
        private val receiverMap = HashMap<String, HashSet<(Context, Intent?) -> Unit>>()
        private val receiverSet = HashSet<(Context, Intent?) -> Unit>()
        /**
         * The sets are HashSets, so adding the same lambda twice under one key keeps a single
         * entry. A package's set is created the first time a callback is added for it.
         */
        fun add(pkg: String?, block: (Context, Intent?) -> Unit) {
            if (pkg == null) receiverSet.add(block)
            else receiverMap.getOrPut(pkg) { HashSet<(Context, Intent?) -> Unit>() }.add(block)
        }
        fun remove(block: (Context, Intent?) -> Unit): Boolean {
            if (receiverSet.remove(block)) return true
            // map visits every package set instead of stopping at the first hit, so a lambda
            // registered under several packages is removed from all of them.
            return receiverMap.map { (_, u) -> u.remove(block) }.any { it }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        L.i("======================================================================================================")
        L.i("ResultReceiver onReceive >>> $intent")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            L.i("   EXTRA_STATUS               >>> ${intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)}")
            L.i("   EXTRA_OTHER_PACKAGE_NAME   >>> ${intent?.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME)}")
            L.i("   EXTRA_PACKAGE_NAME         >>> ${intent?.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)}")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                L.i("   EXTRA_SESSION              >>> ${intent?.getParcelableExtra<Parcelable>(PackageInstaller.EXTRA_SESSION)}")
            }
            L.i("   EXTRA_SESSION_ID           >>> ${intent?.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)}")
            L.i("   EXTRA_STATUS_MESSAGE       >>> ${intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            L.i("   EXTRA_STORAGE_PATH         >>> ${intent?.getStringExtra(PackageInstaller.EXTRA_STORAGE_PATH)}")
        }
        L.i("======================================================================================================")
        // Iterating over a copy lets a callback remove itself during dispatch without disturbing
        // the loop.
        receiverSet.toList().forEach { it(context, intent) }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val pkg: String? = intent?.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            if (pkg != null) receiverMap[pkg]?.toList()?.forEach { it(context, intent) }
            else receiverMap.values.flatten().forEach { it(context, intent) }
        } else {
            receiverMap.values.flatten().forEach { it(context, intent) }
        }
    }
}
