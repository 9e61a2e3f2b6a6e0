/*
 * Plain bean: a token and the list of product codes of a mobile account.
 */
package com.xyz.base.service.mobile.bean;

import com.xyz.base.utils.support.Bean;

import java.util.List;

/**
 * Live data of a mobile account.
 */
public class LiveDataBean implements Bean {
    public String token;
    public List<String> proCodes;
}
