/*
 * Holds a nullable banner list, each with a poster, plus extdata.
 */
package com.xyz.base.service.ui_template.bean

data class BannersBean(val banners: List<Banner>?, val extdata: String?) {

    data class Banner(val poster: String?)
}
