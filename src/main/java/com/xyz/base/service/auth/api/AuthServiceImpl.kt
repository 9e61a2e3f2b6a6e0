/*
 * Implements AuthService by wrapping each call's arguments in a request body object and passing it
 * to AuthServiceInner, the Retrofit interface. login, login2, stbLogin and stbTestLogin also push
 * each response's longTime into ServerTimeHolder through doOnNext, so the server time is updated
 * before subscribers receive the result. stbLogin also fills productModels by fetching product
 * details for each validDays entry from the product service. If that lookup fails, the login
 * result is emitted without its product models.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.product.bean.ProductBean
import com.xyz.base.service.svc.RESULT

import io.reactivex.Flowable

/**
 * authServiceInner is the only injected dependency. ServerTimeHolder and ServiceProvider are
 * reached statically.
 */
class AuthServiceImpl(private val authServiceInner: AuthServiceInner) : AuthService {

    override fun login(productCode: String, subProductCode: String,
                       country: String?, city: String?): Flowable<RESULT<LoginResultBean>> {
        // Only productCode goes into the body. subProductCode, country and city travel as query
        // parameters on the inner call.
        val param = LoginRequestBody(productCode)
        return authServiceInner.login(param, subProductCode, country, city)
                .doOnNext { result ->
                    ServerTimeHolder.updateServerTime(result.longTime)
                }
    }

    override fun login2(productCode: String, subProductCode: String,
                        country: String?, city: String?): Flowable<RESULT<LoginResultBean>> {
        val param = LoginRequestBody(productCode)
        return authServiceInner.login2(param, subProductCode, country, city)
                .doOnNext { result ->
                    ServerTimeHolder.updateServerTime(result.longTime)
                }
    }

    override fun register(authCode: String): Flowable<RESULT<RegResultBean>>
            = authServiceInner.register(RegisterRequestBody(authCode))

    override fun helpConfig(queryCode: String, productCode: String): Flowable<RESULT<List<HelpConfig>>>
            = authServiceInner.helpConfig(HelpConfigRequestBody(queryCode, productCode))

    override fun stbLogin(productCode: String, subProductCode: String,
                          country: String?, city: String?): Flowable<RESULT<LoginResultBean>> {
        val param = LoginRequestBody(productCode)
        return authServiceInner.stbLogin(param, subProductCode, country, city)
                .doOnNext { result ->
                    ServerTimeHolder.updateServerTime(result.longTime)
                }.flatMap { result ->
                    val validDays = result.result?.validDays
                    // A null or empty validDays list skips the product lookups and emits the
                    // response as received, so productModels is left untouched.
                    if (validDays.isNullOrEmpty()) {
                        Flowable.just(result)
                    } else {
                        // 按有效期条目逐个查询产品信息, 组装成产品模型列表
                        val temp = Flowable.fromIterable(validDays)
                                .concatMapEager { bean ->
                                    var temp: Flowable<Pair<LoginResultBean.ValidDaysBean, ProductBean>>? = null
                                    // Pairs each validDays entry with the first product returned
                                    // for its code. first() throws on an empty list, which fails
                                    // the whole chain into the onErrorReturnItem fallback below.
                                    temp = ServiceProvider.getProductService().getProducts(bean.productCode).map { tokenEntity ->
                                        bean to tokenEntity.result.first()
                                    }
                                    temp
                                }.toList()
                                .toFlowable()
                                .map { temp ->
                                    val modelList = arrayListOf<LoginResultBean.ProductModelsBean>()
                                    // concatMapEager runs the lookups together and keeps the order
                                    // of validDays.
                                    temp.forEach { item ->
                                        val item1 = item.first
                                        val item2 = item.second
                                        val bean = LoginResultBean.ProductModelsBean()
                                        // Fields are taken from both sources: validDays and
                                        // productCode come from the login entry, the rest from the
                                        // fetched product. productName fills both modelName and
                                        // modelTitle.
                                        bean.validDays = item1.validDays
                                        bean.extData = item2.extendData
                                        bean.modelName = item2.productName
                                        bean.modelTitle = item2.productName
                                        bean.productCode = item1.productCode
                                        bean.modeLogo = item2.imgUrl
                                        bean.modeBgImg = item2.bgImg
                                        modelList.add(bean)
                                    }

                                    // Mutates the original response in place, so the same RESULT
                                    // instance flows downstream. If result.result is null, the
                                    // built list is dropped. Any error in the lookups instead
                                    // yields that original result through onErrorReturnItem.
                                    result.result?.productModels = modelList
                                    result
                                }.onErrorReturnItem(result)
                        temp
                    }
                }
    }

    /**
     * Takes no subProductCode, country or city, unlike the other logins, but still updates the
     * server time.
     */
    override fun stbTestLogin(productCode: String): Flowable<RESULT<LoginResultBean>> {
        val param = LoginRequestBody(productCode)
        return authServiceInner.stbTestLogin(param)
                .doOnNext{ result ->
                    ServerTimeHolder.updateServerTime(result.longTime)
                }
    }

    override fun stbRegister(authCode: String, userType: Int): Flowable<RESULT<StbRegResultBean>> {
        val param = StbRegisterRequestBody(authCode, userType)
        return authServiceInner.stbRegister(param)
    }

    override fun stbRebind(passwordOrAuthCode: String): Flowable<RESULT<StbRegResultBean>> {
        val param = RebindRequestBody(passwordOrAuthCode)
        return authServiceInner.stbRebind(param)
    }

    override fun stbTrial(): Flowable<RESULT<StbRegResultBean>> {
        // The trial call takes no caller arguments, so only a default StbTrialRequestBody is sent.
        val param = StbTrialRequestBody()
        return authServiceInner.stbTrial(param)
    }

    override fun online(): Flowable<RESULT<Any>> {
        // online needs no arguments, so it sends an EmptyRequestBody.
        val param = EmptyRequestBody()
        return authServiceInner.online(param)
    }

    override fun releaseCN(ip: String, country: String, vpn: Boolean): Flowable<RESULT<Any>> {
        val param = CnReleaseRequestBody(ip, country, vpn)
        // sub, country and city are passed as empty strings rather than left null. Retrofit
        // therefore sends them as empty query values instead of omitting them.
        return authServiceInner.releaseCN(param, "", "", "")
    }
}
