// Stand-in for the carrier billing SDK, which can't be had here. No money moves: every pay
// answers result code 2 (failed) unless a test's own call to answerNextPay says otherwise.
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
    public static final int PAY_FAILED = 2;

    private static final Utils instance = new Utils();
    private static int nextResultCode = PAY_FAILED;

    private boolean inited;

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int resultCode, String description);
    }

    public static Utils getInstances() {
        return instance;
    }

    /** For tests alone: the result code that the next pay answers. */
    public static void answerNextPay(int resultCode) {
        nextResultCode = resultCode;
    }

    public void initSDK(Context context, int mode) {
        inited = true;
    }

    public void pay(Context context, String payCode, UnipayPayResultListener listener) {
        int resultCode = inited ? nextResultCode : PAY_FAILED;
        nextResultCode = PAY_FAILED;
        listener.PayResult(payCode, resultCode, inited ? "result " + resultCode : "SDK not initialised");
    }
}
