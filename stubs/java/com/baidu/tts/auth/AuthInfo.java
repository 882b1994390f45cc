// Stand-in for the speech SDK's AuthInfo: the outcome of checking the app's keys.
package com.baidu.tts.auth;

import com.baidu.tts.client.SpeechError;

public class AuthInfo {
    private final SpeechError error;

    public AuthInfo(SpeechError error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public SpeechError getTtsError() {
        return error;
    }
}
