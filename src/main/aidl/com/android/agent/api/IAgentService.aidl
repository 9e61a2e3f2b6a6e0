// Client side of the agent app's service (action com.android.agent.action.SERVICE), written from
// AgentServiceHelper's calls.
package com.android.agent.api;

import com.android.agent.api.ipinfo.IIpInfoService;

interface IAgentService {
    IIpInfoService getIpInfoService();
}
