/*
 * Generic over the payload: result is typed by each service method, a list of beans for
 * getProducts and a String for getRetryHostsFileUrl.
 */
package com.xyz.base.service.svc;

import com.xyz.base.utils.support.Bean;

/**
 * The envelope of every answer: code and message are checked by SvcDecryptConverterFactory, tag
 * against the app checksum, longTime is the server time in milliseconds.
 */
public class RESULT<T> implements Bean
{
    public String   code;
    public String   message;
    public String   tag;
    public long     longTime;

    public T        result;
}
