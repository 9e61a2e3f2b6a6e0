/*
 * Plain bean: channel number, name, type code and stream url.
 */
package com.xyz.base.service.live.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One channel of a channel page.
 */
public class ChannelBean implements Bean {
    public String tvNo;
    public String name;
    public String typeCode;
    public String url;
}
