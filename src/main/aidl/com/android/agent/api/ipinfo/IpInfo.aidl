package com.android.agent.api.ipinfo;

parcelable IpInfo;
