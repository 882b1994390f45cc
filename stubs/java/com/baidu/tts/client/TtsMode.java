// Stand-in for the speech SDK's TtsMode: whether synthesis runs online, offline or mixed.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    OFFLINE,
    MIX
}
