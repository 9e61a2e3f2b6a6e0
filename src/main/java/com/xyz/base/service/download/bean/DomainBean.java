/*
 * Plain bean naming a download domain with its scheme and port.
 */
package com.xyz.base.service.download.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One domain that serves a download.
 */
public class DomainBean implements Bean {
    public String domain;
    public String scheme;
    public int port;
}
