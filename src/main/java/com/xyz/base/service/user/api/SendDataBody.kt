/*
 * Builds an OkHttp request body from a JSON object of device and app details that is assembled
 * once, in the constructor. writeTo sends that JSON text through EncodeUtil.base64Encode as UTF-8,
 * so every write of one instance sends the same snapshot.
 */
package com.xyz.base.service.user.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.ShellUtilsFixed
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class SendDataBody(context: Context, ipApiBean: IpApiBean, compatibility: String) : RequestBody() {

    private var jsonObject: JSONObject? = null

    init {
        jsonObject = JSONObject().apply {
            put("compatibility", compatibility)
            put("mac", DeviceUtil.getMac())
            put("model", Build.MODEL)
            put("sw", SvcHelper.software)
            put("hw", SvcHelper.hardware)
            put("tag", SvcHelper.deviceTag)
            put("sn1", DeviceUtil.getSerial())
            put("sn2", DeviceUtil.getXyzSn(context))
            put("android", Build.VERSION.SDK_INT)
            // If Gson throws, "locale" gets null, and org.json's put with a null value leaves the
            // key out.
            put("locale", runCatching { Gson().toJson(ipApiBean) }.getOrNull())
            put("root", ShellUtilsFixed.checkRootPermission())
            val packageArray = JSONArray()
            // `matches` must match the whole name, so these regexes act as prefix tests:
            // "com.xyz.player" and "com.xyzfoo" both pass. The host app's own package is always
            // kept.
            val list = context.packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES)
                .filter { it.packageName matches Regex("com\\.xyz.*") || it.packageName matches Regex("com\\.svc.*") || context.packageName == it.packageName }
                .map {
                    JSONObject().apply {
                        put("package", it.packageName)
                        put("version", it.versionName)
                        // From API 28 the long version code is used; older releases fall back to
                        // the int field.
                        put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode)
                    }
                }
            for (b in list) {
                packageArray.put(b)
            }
            put("packageVersion", packageArray)
        }
    }

    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // jsonObject is always set in init, so this writes the full body; a null would write
        // nothing.
        jsonObject?.let {
            sink.writeUtf8(EncodeUtil.base64Encode(it.toString()))
        }
    }
}
