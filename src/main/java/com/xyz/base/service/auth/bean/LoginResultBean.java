/*
 * Plain data holder for a login result: public fields with no logic, carrying a session token,
 * user details and two lists that pair product codes with validity data. ValidDaysBean and
 * ProductModelsBean are the item types of those lists, and each holds a productCode.
 */
package com.xyz.base.service.auth.bean;

import com.xyz.base.utils.support.Bean;

import java.util.List;

@SuppressWarnings("unused")
public class LoginResultBean implements Bean {

    /**
     * 维系登录态
     */
    public String token;

    public String token1;

    /**
     * 用户等级
     */
    public String userRank;

    public String maxAge;

    /**
     * 语音功能开启类型
     */
    public int voiceFunction;

    /**
     * 过期天数
     */
    public int expireTime;

    /**
     * 用户 ID
     */
    public int userId;

    /**
     * 用户类型
     */
    public int userType;


    /**
     * 产品模块有效期结构
     */
    public List<ProductModelsBean> productModels;

    /**
     * 有效期的结构
     */
    public List<ValidDaysBean> validDays;

    /**
     * One validDays entry: a product code with its int validity value.
     */
    public static class ValidDaysBean implements Bean {
        /**
         * 有效期具体的时间
         */
        public int validDays;
        /**
         * 权益码
         */
        public String productCode;
    }

    /**
     * One productModels entry: a product code with its model name, title, images, extra data and
     * int validity.
     */
    public static class ProductModelsBean implements Bean {
        /**
         * 权益码
         */
        public String productCode;
        /**
         * 模块编码
         */
        public String modelName;
        /**
         * 权益名
         */
        public String modelTitle;
        public String modeLogo;
        /**
         * 立即使用的拓展字段
         */
        public String extData;
        public int validDays;
        /**
         * 背景图
         */
        public String modeBgImg;
    }
}
