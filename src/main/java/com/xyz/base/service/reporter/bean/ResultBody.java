/*
 * Holds only the id that a reporter answer carries.
 */
package com.xyz.base.service.reporter.bean;

import com.xyz.base.utils.support.Bean;

/**
 * Answer of the reporter calls.
 */
public class ResultBody implements Bean {
    public String id;
}
