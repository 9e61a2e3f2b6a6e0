/*
 * Plain bean naming a download host with its scheme and port.
 */
package com.xyz.base.service.download.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One host that serves a download.
 */
public class HostBean implements Bean {
    public String host;
    public String scheme;
    public int port;
}
