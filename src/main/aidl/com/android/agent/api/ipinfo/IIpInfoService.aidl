// The agent's IP information: the answer arrives through the callback.
package com.android.agent.api.ipinfo;

import com.android.agent.api.ICancelable;
import com.android.agent.api.ipinfo.ICallback;

interface IIpInfoService {
    ICancelable getIpInfo(ICallback callback);
}
