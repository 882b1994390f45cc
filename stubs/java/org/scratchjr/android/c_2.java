// Stand-in for ScratchJr's JavaScript host (kept under the obfuscated name the code uses): n()
// gives the Context it runs in, and l(type, value) passes a sensor event to the project runtime,
// here kept as the last value of each event type for the runtime to read.
package org.scratchjr.android;

import android.content.Context;
import android.util.SparseIntArray;

public class c_2 {
    private final Context context;
    private final SparseIntArray lastValues = new SparseIntArray();

    public c_2(Context context) {
        this.context = context;
    }

    public Context n() {
        return context;
    }

    public synchronized void l(int type, int value) {
        lastValues.put(type, value);
    }

    /** The last value sent for type, or fallback when none was. */
    public synchronized int lastValue(int type, int fallback) {
        return lastValues.get(type, fallback);
    }
}
