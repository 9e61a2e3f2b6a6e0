/*
 * Plain bean: the token, the user type and the days of validity.
 */
package com.xyz.base.service.auth.bean;

import com.xyz.base.utils.support.Bean;

/**
 * Answer of stbRegister, stbRebind and stbTrial.
 */
public class StbRegResultBean implements Bean {
    public String token;
    public int userType;
    public int validDays;
}
