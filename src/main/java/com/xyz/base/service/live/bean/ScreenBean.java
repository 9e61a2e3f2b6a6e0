/*
 * Plain bean: screen id, image url and the device model it targets.
 */
package com.xyz.base.service.live.bean;

import com.xyz.base.utils.support.Bean;

/**
 * One screen entry for a product, area and model.
 */
public class ScreenBean implements Bean {
    public String id;
    public String imgUrl;
    public String model;
}
