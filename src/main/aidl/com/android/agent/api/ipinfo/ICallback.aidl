package com.android.agent.api.ipinfo;

import com.android.agent.api.ipinfo.IpInfo;

oneway interface ICallback {
    void onReceived(in IpInfo ipInfo);
    void onFailed();
}
