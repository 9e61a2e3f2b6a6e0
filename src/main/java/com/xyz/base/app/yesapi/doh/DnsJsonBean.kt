/*
 * Gson maps a DNS-over-HTTPS JSON reply onto this class by its JSON key names; a non-zero Status
 * marks failure, and each AnswerBean holds one record's name, type, TTL and data.
 */
package com.xyz.base.app.yesapi.doh

import com.xyz.base.utils.support.Bean

class DnsJsonBean : Bean {
    var Status: Int = 0
    var TC: Boolean = false
    var RD: Boolean = false
    var RA: Boolean = false
    var AD: Boolean = false
    var CD: Boolean = false
    var Question: Any? = null
    var Answer: List<AnswerBean>? = null

    class QuestionBean : Bean {
        var name: String? = null
        var type: Int = 0
    }

    class AnswerBean : Bean {
        var name: String? = null
        var type: Int = 0
        var TTL: Int = 0
        var data: String? = null
    }
}
