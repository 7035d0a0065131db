// Stand-in for the carrier SMS billing SDK, which can't be had here. Init checks the app info;
// no money moves: every order answers ORDER_UNPAID unless a test's own call to answerNextOrderPaid says otherwise.
package mm.sms.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class SMSPurchase {
    public static final int INIT_OK = 100;
    public static final int INIT_NO_APP_INFO = 101;
    public static final int ORDER_PAID = 1001;
    public static final int ORDER_UNPAID = 1002;

    private static SMSPurchase instance;
    private static boolean nextOrderPaid;

    private String appId;
    private String appKey;

    public static SMSPurchase getInstance() {
        if (instance == null) {
            instance = new SMSPurchase();
        }
        return instance;
    }

    /** For tests alone: the next order answers ORDER_PAID. */
    public static void answerNextOrderPaid() {
        nextOrderPaid = true;
    }

    public static String getReason(int statusCode) {
        switch (statusCode) {
            case INIT_OK: return "init ok";
            case INIT_NO_APP_INFO: return "init failed: appId or appKey missing";
            case ORDER_PAID: return "order paid";
            case ORDER_UNPAID: return "order not paid";
            default: return "unknown status " + statusCode;
        }
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void smsInit(Context context, OnSMSPurchaseListener listener) {
        boolean missing = appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty();
        listener.onInitFinish(missing ? INIT_NO_APP_INFO : INIT_OK);
    }

    public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", payCode);
        int status = nextOrderPaid ? ORDER_PAID : ORDER_UNPAID;
        nextOrderPaid = false;
        listener.onBillingFinish(status, result);
    }
}
