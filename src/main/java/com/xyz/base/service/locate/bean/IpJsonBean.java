/*
 * Plain bean of an IP lookup reply, which toIpApiBean converts into the IpApiBean shape.
 */
package com.xyz.base.service.locate.bean;

import com.xyz.base.utils.support.Bean;

/**
 * Answer of the service host's /ip.json: the caller's IP and where it is.
 */
public class IpJsonBean implements Bean {
    public String ip;
    public String country;
    public String countryCode;
    public String region;
    public String city;
    public String isp;

    /**
     * ip becomes query, region becomes regionName and status is always success; region, zip,
     * timezone, org and as stay null, and lat and lon stay 0.0.
     */
    public IpApiBean toIpApiBean() {
        IpApiBean bean = new IpApiBean();
        bean.status = "success";
        bean.query = ip;
        bean.country = country;
        bean.countryCode = countryCode;
        bean.regionName = region;
        bean.city = city;
        bean.isp = isp;
        return bean;
    }
}
