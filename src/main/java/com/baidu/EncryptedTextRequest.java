/*
 * Builds a request whose URL is a fixed table entry followed by the text, AES-encrypted and
 * Base64-encoded by the shared cipher. The raw reply text is then reported to the UI callback.
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ConfigStore;

/*
 * Sends a text AES-encrypted and Base64-encoded as part of the request URL.
 */
public final class EncryptedTextRequest extends NetworkRequest {

    public EncryptedTextRequest(final UiCallback uiCallback, final String text, final byte requestType) {
        super(uiCallback);
        this.requestType = requestType;

        String[] items = new String[1];
        items[0] = text;
        // Created on demand so that initCipher always runs with the feature flags in place.
        if (ImeGlobals.featureFlags == null) {
            ImeGlobals.featureFlags = new ConfigStore(false);
        }
        ImeGlobals.initCipher();
        StringBuilder builder = new StringBuilder();
        builder.append(ResourceStrings2.uriTable[6]);
        String based64 = ImeGlobals.cipher.AESB64Encrypt(text, "UTF-8");
        // If encryption returns null, the URL is just the table entry.
        if (based64 != null) {
            builder.append(based64);
        }
        requestUrl = builder.toString();
        this.useLongTimeout = false;
    }

    @Override
    protected void handleResponse(final byte[] rawData) {
        String[] data;
        // A reply of four bytes or fewer counts as failure and gives the callback a null array. A
        // longer reply arrives as text in slot 1, with "true" in slot 0.
        if (rawData != null && rawData.length > 4) {
            data = new String[2];
            data[0] = "true";
            data[1] = new String(rawData);
            listener.toUI(requestType, data);
        } else {
            listener.toUI(requestType, null);
        }
    }

}
