/*
 * Plain bean of an IP lookup with location, network and timezone fields; IpJsonBean.toIpApiBean
 * fills it from a reply of a different shape.
 */
package com.xyz.base.service.locate.bean;

import com.xyz.base.utils.support.Bean;

/**
 * IP geolocation result, with the JSON names of ip-api.com; query is the public IP.
 */
public class IpApiBean implements Bean {
    public String status;
    public String country;
    public String countryCode;
    public String region;
    public String regionName;
    public String city;
    public String zip;
    public double lat;
    public double lon;
    public String timezone;
    public String isp;
    public String org;
    public String as;
    public String query;

    @Override
    public String toString() {
        // Lists every field in declaration order; null strings print as null, and unset lat and
        // lon print as 0.0.
        return "IpApiBean{status=" + status + ", country=" + country + ", countryCode=" + countryCode
                + ", region=" + region + ", regionName=" + regionName + ", city=" + city + ", zip=" + zip
                + ", lat=" + lat + ", lon=" + lon + ", timezone=" + timezone + ", isp=" + isp
                + ", org=" + org + ", as=" + as + ", query=" + query + "}";
    }
}
