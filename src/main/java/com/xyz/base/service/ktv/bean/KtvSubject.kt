package com.xyz.base.service.ktv.bean

import java.io.Serializable

/**
 * Every field is non-null, so all eleven values must be supplied; equals and hashCode compare all
 * of them.
 */
data class KtvSubject(

    /**别名*/
    val alias: String,

    /**内容类型*/
    val contentType: Int,

    /**序号*/
    val seq: Int,

    /**子专题名称*/
    val subName: String,

    /**背景图片*/
    val subjectBgimages: String,

    /**描述*/
    val subjectDesc: String,

    /**子专题id*/
    val subjectId: Int,

    /**标题*/
    val subjectName: String,

    /**海报*/
    val subjectPosters: String,

    /**标签*/
    val tags: String,

    /**类型*/
    val type: String

):Serializable{

}
