/*
 * Retrofit endpoint declarations for IP lookups from two sources, each in a form with @Cache and a
 * form without it. The ipApiJson pair uses an absolute URL, so Retrofit ignores the base URL for
 * it, while the ipJson path starts with a slash and is resolved against the base URL's host. All
 * four share the same RequestConfig and headers and set checkRetCode to false. Within each pair,
 * the two methods differ only by the @Cache annotation.
 */
package com.xyz.base.service.locate.api;

import com.xyz.base.service.locate.bean.IpApiBean;
import com.xyz.base.service.locate.bean.IpJsonBean;
import com.xyz.base.service.rxcache.Cache;
import com.xyz.base.service.rxcache.ServiceCacheStrategy;
import com.xyz.base.service.svc.BuzCodeType;
import com.xyz.base.service.svc.RequestConfig;

import io.reactivex.Flowable;

import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface LocateServiceInner {

    /**
     * 国际 api
     */
    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @RequestConfig(buzCodeType = BuzCodeType.GET_IP_API, checkRetCode = false)
    @Headers(value = {"xyz-force-coche:1800", "ip:none"})
    @GET("http://ip-api.com/json")
    Flowable<IpApiBean> ipApiJson();

    @RequestConfig(buzCodeType = BuzCodeType.GET_IP_API, checkRetCode = false)
    @Headers(value = {"xyz-force-coche:1800", "ip:none"})
    @GET("http://ip-api.com/json")
    Flowable<IpApiBean> ipApiJsonWithoutCache();

    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @RequestConfig(buzCodeType = BuzCodeType.GET_IP_API, checkRetCode = false)
    @Headers(value = {"xyz-force-coche:1800", "ip:none"})
    @GET("/ip.json")
    Flowable<IpJsonBean> ipJson();

    @RequestConfig(buzCodeType = BuzCodeType.GET_IP_API, checkRetCode = false)
    @Headers(value = {"xyz-force-coche:1800", "ip:none"})
    @GET("/ip.json")
    Flowable<IpJsonBean> ipJsonWithoutCache();



}
