/*
 * Plain public fields filled from the answer's JSON; getProducts emits a list of these.
 */
package com.xyz.base.service.product.bean;

import com.xyz.base.utils.support.Bean;

/**
 * Product information for one product code.
 */
public class ProductBean implements Bean {
    public String productCode;
    public String productName;
    public String extendData;
    public String imgUrl;
    public String bgImg;
}
