/*
 * Builds Retrofit converters that wrap Gson's. For responses, the method's RequestConfig decides
 * the steps, which run in this order: optionally decrypt the body, check a tag against the local
 * app checksum, and check a string "code" field against a whitelist read from resources. A failed
 * step throws, and only a body that passes all enabled steps reaches Gson. The body stream is read
 * at most once and the text is reused by later steps. Request bodies go straight to Gson
 * unchanged.
 */
package com.xyz.base.service.svc;

import android.content.Context;
import android.text.TextUtils;

import com.xyz.base.service.MockManager;
import com.xyz.base.service.R;
import com.xyz.base.utils.EncodeUtil;
import com.xyz.base.utils.L;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SvcDecryptConverterFactory extends Converter.Factory {

    /**
     * Ret codes accepted as success. It stays empty if the resource read fails, and then every
     * string code found in a body is rejected.
     */
    private String[] whiteRetCodes = new String[0];

    private final GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create();

    public SvcDecryptConverterFactory(Context context)
    {

        try {

            // The Context is used only for this resource read; any failure is printed and
            // swallowed.
            whiteRetCodes = context.getResources().getStringArray(R.array.white_ret_codes);

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        // The loop keeps the last RequestConfig among the method annotations. Null leaves the
        // converter defaults: no decryption, ret-code check on, tag check off.
        RequestConfig requestConfig = null;
        for (Annotation annotation : annotations) {
            if (annotation instanceof RequestConfig) {
                requestConfig = (RequestConfig) annotation;
            }
        }
        return new XyzResponseBodyConverter<>(
                gsonConverterFactory.responseBodyConverter(type, annotations, retrofit), requestConfig);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new XyzRequestBodyConverter<>(
                gsonConverterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit));
    }

    public class XyzResponseBodyConverter<T> implements Converter<ResponseBody, T> {

        private Converter<ResponseBody, T>  mBodyTConverter;
        private DecryptType mDecryptType = DecryptType.NONE;
        private boolean mCheckRetCode = true;
        private boolean mCheckRetTag = false;

        XyzResponseBodyConverter(Converter<ResponseBody, T> converter, RequestConfig requestConfig) {
            mBodyTConverter = converter;
            if (requestConfig != null) {
                mDecryptType = requestConfig.decryptType();
                mCheckRetCode = requestConfig.checkRetCode();
                mCheckRetTag = requestConfig.checkRetTag();
            }
            L.v("RequestConfig >>> " + requestConfig);
        }

        @Override
        public T convert(ResponseBody value) throws IOException {

            String decryptedStr = null;

            if (mDecryptType != DecryptType.NONE) {

                // string() consumes the body, so from here on the text must come from
                // decryptedStr, not value.
                final String encryptedStr = value.string();
                L.v("Body >>> " + encryptedStr);

                // Text that is not Base64 is rejected before any decryption is tried.
                if(!EncodeUtil.INSTANCE.isBase64(encryptedStr)){
                    throw new InvalidNetworkResponseException();
                }

                L.i("DecryptType is " + String.valueOf(mDecryptType));
                final long start = System.currentTimeMillis();
                decryptedStr = decrypt(mDecryptType, encryptedStr);
                L.v(">>> COST: %dms, DECRYPTED: %s", System.currentTimeMillis() - start, decryptedStr);
                // decrypt returns null when its call throws, so a failure and an empty result both
                // end up here.
                if (TextUtils.isEmpty(decryptedStr)) {
                    throw new InvalidEncryptedResponseException();
                }
            }

            // The body can only be read once, so the read string is kept for the later steps.
            // check ret tag ========================================================================
            if (mCheckRetTag) {
                // Without decryption the body is first read here; the ret-code step and Gson reuse
                // this text.
                if (decryptedStr == null) {
                    decryptedStr = value.string();
                }
                checkRetTag(decryptedStr);
            }

            // check api ret_code ===================================================================
            if (mCheckRetCode) {
                if (decryptedStr == null) {
                    decryptedStr = value.string();
                }
                checkRetCode(decryptedStr);
            }
            // ======================================================================================

            if (mBodyTConverter != null) {
                // Once the body has been read, a new ResponseBody is built from the text with the
                // original content type, because value cannot be read again. If it was never read,
                // Gson streams value directly.
                if (decryptedStr != null) {
                    return mBodyTConverter.convert(ResponseBody.create(value.contentType(),
                            decryptedStr));
                } else {
                    return mBodyTConverter.convert(value);
                }
            }

            L.i("mBodyTConverter is null");

            // Only reached when there is no delegate converter; the caller then gets null.
            return null;
        }

        private void checkRetTag(String bodyStr) throws InvalidNetworkResponseException {

            L.v("Check ret tag.");
            // The leading and trailing .+ need at least one character around the tag on the same
            // line. The greedy leading .+ makes the last tag on that line the one compared.
            // Example: {"tag":"abc","k":1} gives abc, which must equal the local checksum.
            Matcher tagMatcher = Pattern.compile(".+\"tag\":\"(.*?)\".+").matcher(bodyStr);
            if (tagMatcher.find()) {
                String tag = tagMatcher.group(1).trim();
                String localTag = SvcSecInstance.INSTANCE.getAppChecksum();
                L.v("Ret tag >>> " + tag);
                L.v("Local tag >>> " + localTag);
                if (!localTag.equals(tag)) {
                    throw new InvalidNetworkResponseException();
                }
            } else {
                L.e("tagMatcher not find");
                throw new InvalidNetworkResponseException();
            }
        }

        private void checkRetCode(String bodyStr) throws BadResponseException {

            // Only string-valued codes match: "code":"0" is found, "code":0 is not. The first
            // match is used.
            Matcher codeMatcher = Pattern.compile("\"code\":\"(.*?)\"").matcher(bodyStr);
            if (codeMatcher.find()) {

                String retCode;
                // A non-empty auth ret code from MockManager replaces the parsed one.
                if(TextUtils.isEmpty(MockManager.INSTANCE.getAuthRetCode())){
                    retCode = codeMatcher.group(1).trim();
                } else {
                    retCode = MockManager.INSTANCE.getAuthRetCode();
                }

                boolean whiteFlag = false;
                // Example: with whitelist {"0"}, body code "0" passes, while "1001" throws
                // BadResponseException("1001", message).
                for (String whiteRetCode : whiteRetCodes) {
                    if (whiteRetCode.equals(retCode)) {
                        whiteFlag = true;
                        break;
                    }
                }

                if (!whiteFlag) {
                    Matcher msgMatcher = Pattern.compile("\"message\":\"(.*?)\"").matcher(bodyStr);
                    // The message is null when the body has no string message field.
                    final String retMsg = (msgMatcher.find() ? msgMatcher.group(1).trim() : null);
                    throw new BadResponseException(retCode, retMsg);
                }

            } else {
                // A body with no string code is only logged here and is accepted.
                L.e("codeMatcher not find");
            }
        }

        /**
         * Synchronized on this converter instance, so decrypt calls through the same converter run
         * one at a time.
         */
        private synchronized String decrypt(final DecryptType decryptType, final String encryptedStr) {

            if (decryptType == DecryptType.NONE) {
                return encryptedStr;
            }
            String outputStr = encryptedStr;

            final SvcSecInstance secInstance = SvcSecInstance.INSTANCE;
            try {

                // COMMON and DEVICE_RELATED call different decrypt functions on the SvcSecInstance
                // object. Any other type returns the input unchanged.
                switch (decryptType) {

                    case COMMON:
                        outputStr = secInstance.get().decrypt_response(encryptedStr);
                        break;
                    case DEVICE_RELATED:
                        outputStr = secInstance.get().decrypt_independent_response(encryptedStr);
                        break;
                    default:
                        break;
                }

            } catch (Throwable t) {
                L.wtf("decrypt error for: %s", encryptedStr);
                t.printStackTrace();
                outputStr = null;
            }

            return outputStr;
        }
    }

    /**
     * Changes nothing on requests: Gson's converter builds the body, and null is returned when
     * there is no delegate.
     */
    public class XyzRequestBodyConverter<T> implements Converter<T, RequestBody> {

        private Converter<T, RequestBody> mBodyTConverter;

        XyzRequestBodyConverter(Converter<T, RequestBody> converter) {
            mBodyTConverter = converter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            if (mBodyTConverter != null) {
                return mBodyTConverter.convert(value);
            }
            return null;
        }

    }

}
