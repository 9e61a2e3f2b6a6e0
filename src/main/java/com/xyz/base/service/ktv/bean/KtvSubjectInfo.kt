/*
 * Serializable data class holding an album's descriptive text, image references, numeric flags and
 * counts, with equality, hashing and copy generated from its properties.
 */
package com.xyz.base.service.ktv.bean

import java.io.Serializable

/**
 * No property is nullable, so each constructor call must supply every value; score and year are
 * strings, not numbers.
 */
data class KtvSubjectInfo(

    val albumAlias: String,

    val albumDesc: String,
    val albumId: Int,

    val albumName: String,

    val albumTitle: String,

    val albumType: String,
    val area: String,

    val backgroundImg: String,
    val blueRayImg: String,
    val contentType: String,
    val definition: Int,
    val down: Int,
    val focus: String,
    val havaDolby: Int,
    val havaMultilingual: Int,
    val haveMultitrack: Int,
    val labels: String,
    val language: String,
    val mainActors: String,
    val picUrl: String,
    val playCounts: Int,

    val score: String,

    val year: String
):Serializable{

}
