/*
 * Models a speech recognition response with an optional error section and an optional list of
 * results, each result offering alternative transcripts with confidence scores. Every object
 * reference is nullable and every number defaults to zero, so missing parts read as null or 0
 * rather than failing.
 */
package com.xyz.base.service.gcpspeech.bean

import com.xyz.base.utils.support.Bean

class SpeechResult : Bean {
    var error: ErrorBean? = null
    var results: List<ResultsBean>? = null

    override fun toString(): String {
        return "SpeechResult(error=$error, results=$results)"
    }

    class ErrorBean {
        var code: Int = 0
        var message: String? = null
        var status: String? = null

        override fun toString(): String {
            return "ErrorBean(code=$code, message=$message, status=$status)"
        }
    }

    class ResultsBean {
        var languageCode: String? = null
        var alternatives: List<AlternativesBean>? = null

        override fun toString(): String {
            return "ResultsBean(languageCode=$languageCode, alternatives=$alternatives)"
        }

        class AlternativesBean {
            var transcript: String? = null
            /**
             * Stays 0.0 when no confidence is set, which cannot be told apart from a real zero
             * score.
             */
            var confidence: Double = 0.0

            override fun toString(): String {
                return "AlternativesBean(transcript=$transcript, confidence=$confidence)"
            }
        }
    }
}
