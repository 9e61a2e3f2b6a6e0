/*
 * Plain bean: package id, name and days of validity.
 */
package com.xyz.base.service.mobile.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One trial package of a mobile account.
 */
public class TrialPackageBean implements Bean {
    public int packageId;
    public String name;
    public int validDays;
}
