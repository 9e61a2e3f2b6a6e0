/*
 * Plain bean holding the token and its validity in days, as returned by register.
 */
package com.xyz.base.service.auth.bean;

import com.xyz.base.utils.support.Bean;

/**
 * Answer of register.
 */
public class RegResultBean implements Bean {
    public String token;
    public int validDays;
}
