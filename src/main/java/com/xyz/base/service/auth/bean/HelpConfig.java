/*
 * Plain bean for one help page entry, with code, title, body text and a web address.
 */
package com.xyz.base.service.auth.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One help entry: the text and web address of a connection help page.
 */
public class HelpConfig implements Bean {
    public String code;
    public String title;
    public String content;
    public String url;
}
