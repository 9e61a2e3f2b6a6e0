/*
 * Returns IP location info as a Flowable, with a second method named for skipping the cache.
 */
package com.xyz.base.service.locate.api;

import com.xyz.base.service.locate.bean.IpApiBean;

import io.reactivex.Flowable;

public interface LocateService {

    Flowable<IpApiBean> getIpInfo();

    Flowable<IpApiBean> getIpInfoWithoutCache();
}
