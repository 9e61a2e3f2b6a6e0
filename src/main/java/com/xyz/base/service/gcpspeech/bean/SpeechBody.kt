/*
 * Models a speech recognition request as nested beans, with an audio section holding the content
 * string and a config section holding encoding, language, sample rate and alternative languages.
 * The companion apply factory fills both sections in one call, so callers don't build the nested
 * beans by hand. Model is not one of its parameters and keeps its default.
 */
package com.xyz.base.service.gcpspeech.bean

import com.xyz.base.utils.support.Bean

class SpeechBody : Bean {
    var audio: AudioBean? = null
    var config: ConfigBean? = null

    override fun toString(): String {
        return "SpeechBody(audio=$audio, config=$config)"
    }

    class AudioBean {
        var content: String? = null

        override fun toString(): String {
            return "AudioBean(content=$content)"
        }
    }

    class ConfigBean {
        var encoding: String? = null
        var languageCode: String? = null
        var sampleRateHertz: Int = 0
        var alternativeLanguageCodes: List<String> = listOf()
        /**
         * apply never changes this value, so a different model has to be set on config after the
         * body is built.
         */
        var model: String = "command_and_search"

        override fun toString(): String {
            return "ConfigBean(encoding=$encoding, languageCode=$languageCode, sampleRateHertz=$sampleRateHertz, alternativeLanguageCodes=$alternativeLanguageCodes, model='$model')"
        }
    }

    companion object {

        /**
         * The returned body always has both audio and config non-null, and each argument is
         * assigned as given without checks.
         */
        fun apply(
            content: String,
            encoding: String,
            languageCode: String,
            sampleRateHertz: Int,
            alternativeLanguageCodes: List<String>
        ): SpeechBody {
            val body = SpeechBody()
            val audioBean = AudioBean()
            audioBean.content = content
            body.audio = audioBean
            val configBean = ConfigBean()
            configBean.encoding = encoding
            configBean.languageCode = languageCode
            configBean.sampleRateHertz = sampleRateHertz
            configBean.alternativeLanguageCodes = alternativeLanguageCodes
            body.config = configBean
            return body
        }

    }
}
