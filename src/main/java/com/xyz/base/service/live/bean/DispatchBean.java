/*
 * Plain bean of a dispatch reply: the url plus lists of hosts and domains, whose nested types are
 * separate from those in download.bean.
 */
package com.xyz.base.service.live.bean;

import com.xyz.base.utils.support.Bean;

import java.util.List;

/**
 * A dispatch answer: the play url and the hosts and domains that serve it.
 */
public class DispatchBean implements Bean {
    public String url;
    public List<HostsBean> hosts;
    public List<DomainBean> domain;

    /**
     * One IP or host that serves the url.
     */
    public static class HostsBean implements Bean {
        /**
         * Named hosts here, whereas HostBean names the same field host.
         */
        public String hosts;
        public String scheme;
        public int port;
    }

    /**
     * One domain that serves the url.
     */
    public static class DomainBean implements Bean {
        public String domain;
        public String scheme;
        public int port;
    }
}
