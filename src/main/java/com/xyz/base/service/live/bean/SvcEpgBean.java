/*
 * Plain bean: channel number, title, and start and end times as longs.
 */
package com.xyz.base.service.live.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One programme of a channel guide.
 */
public class SvcEpgBean implements Bean {
    public String tvNo;
    public String title;
    public long startTime;
    public long endTime;
}
