// Stand-in for the speech SDK's EventListener: receives each engine event by name, with a JSON
// parameter string and optional binary data.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
