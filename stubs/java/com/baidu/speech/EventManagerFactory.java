// Stand-in for the speech SDK's EventManagerFactory: makes the recognition ("asr") or wake-up ("wp")
// engine of the plain stand-in in EventManager.
package com.baidu.speech;

import android.content.Context;

public final class EventManagerFactory {
    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name) && !"wp".equals(name)) {
            throw new IllegalArgumentException("unknown engine: " + name);
        }
        return new EventManager(name);
    }
}
