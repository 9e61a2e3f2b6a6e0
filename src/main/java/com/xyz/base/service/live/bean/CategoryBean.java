/*
 * Plain bean: category id, name and the product code it belongs to.
 */
package com.xyz.base.service.live.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One channel category of a product.
 */
public class CategoryBean implements Bean {
    public String id;
    public String name;
    public String productCode;
}
