// Stand-in for the Google Mobile Ads SDK's internal buffer helper (not served by any registry):
// views a direct byte buffer, in native byte order, as the FloatBuffer that GL reads.
package com.google.android.gms.internal.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class b_2 {
    private b_2() {
    }

    public static FloatBuffer a(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
