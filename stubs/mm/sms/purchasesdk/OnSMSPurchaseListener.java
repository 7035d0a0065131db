// Stand-in for the carrier SMS billing SDK's listener, which can't be had here.
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
    void onBillingFinish(int statusCode, HashMap result);

    void onInitFinish(int statusCode);
}
