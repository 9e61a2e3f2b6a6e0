/*
 * Plain bean: uuid, account name, token and stbs, a list of strings.
 */
package com.xyz.base.service.mobile.bean;

import com.xyz.base.utils.support.Bean;

import java.util.List;

/**
 * Answer of the mobile account calls.
 */
public class PhoneUserResultVo implements Bean {
    public String uuid;
    public String userAccount;
    public String token;
    public List<String> stbs;
}
