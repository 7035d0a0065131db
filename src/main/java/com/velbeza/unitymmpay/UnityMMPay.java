/*
 * Connects a Unity game to the SMSPurchase SDK through one lazily created shared instance. init
 * stores the receiver name and current Activity. On the UI thread it then sets the app id and key
 * and starts the SDK with an IAPListener, and the SDK reports back through onInitFinish. purchase
 * looks up the pay code for a product identifier in the flat product table and calls smsOrder with
 * the same listener. That listener's onBillingFinish maps the returned pay code back to an
 * identifier. Results reach Unity as OnInitFinish, OnPurchaseOK or OnPurchaseFail; nothing here
 * sends OnPurchaseCancel.
 */
package com.velbeza.unitymmpay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class UnityMMPay {
    final static String TAG = "UnityMMPay";
    final static String _version = "1.0";
    private static UnityMMPay _instance = null;
    /**
     * One listener, created in init, serves both initialisation and every order.
     */
    private IAPListener _listener;
    private Activity _unityPlayerActivity;
    private String _msgManager;
    /**
     * Set only inside the UI-thread task posted by init. If getInstance throws there, this stays
     * null, and purchase's smsOrder call then throws into its catch, which reports OnPurchaseFail.
     */
    private SMSPurchase _purchase;
    private boolean _debugMode;
    private boolean _isInited;
    // Four entries per product: identifier, description, price, pay code.
    public String[] _productListInfo = {
            "threekingdom.offline.replay.2coins",
            "复活",
            "2.00",
            "30000839170501",

            "threekingdom.offline.vip1.6coins",
            "VIP",
            "6.00",
            "30000839170502",

            "com.velbeza.threekingdom.chs.goldcoin1",
            "1元宝",
            "0.10",
            "30000839170503",

            "com.velbeza.threekingdom.chs.goldcoin25",
            "20元宝",
            "2.00",
            "30000839170504",

            "com.velbeza.threekingdom.chs.goldcoin100",
            "80元宝",
            "8.00",
            "30000839170505",

            "com.velbeza.threekingdom.chs.goldcoin150",
            "100元宝",
            "10.00",
            "30000839170506",

            "com.velbeza.threekingdom.chs.goldcoin250",
            "150元宝",
            "15.00",
            "30000839170507",

            "threekingdom.offline.itmmallegg2004",
            "优惠扭蛋",
            "0.10",
            "30000839170508",

            "threekingdom.offline.itmmalleggcount2004.2coins",
            "优惠扭蛋x10",
            "1.00",
            "30000839170509",

            "threekingdom.offline.reviveitem",
            "特惠礼包",
            "0.01",
            "30000839170511",

    };

    private UnityMMPay() {
    }

    public static String getVersion() {
        return _version;
    }

    public static UnityMMPay instance() {
        if (_instance == null) {
            synchronized (UnityMMPay.class) {
                if (_instance == null) {
                    _instance = new UnityMMPay();
                }
            }
        }
        return _instance;
    }

    /**
     * Only the first call takes effect; later calls, including their appId and appKey, are
     * ignored. An exception in the UI-thread setup is printed and sends nothing to Unity. A
     * completed setup is reported through onInitFinish.
     */
    public void init(String inMsgManager, int inDebugMode, final String appId, final String appKey) {
        logMsg("init called");
        if (_isInited == false) {
            _isInited = true;

            _msgManager = inMsgManager;
            _unityPlayerActivity = UnityPlayer.currentActivity;
            _debugMode = (inDebugMode == 1);
            // Created before the task below is posted, since smsInit is handed this listener.
            _listener = new IAPListener();

            _unityPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        _purchase = SMSPurchase.getInstance();
                        _purchase.setAppInfo(appId, appKey);
                        _purchase.smsInit(_unityPlayerActivity, _listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    public void logMsg(String msg) {
        if (_debugMode) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Maps a pay code back to its identifier by checking offset 3 of each four-entry group, so
     * "30000839170511" gives "threekingdom.offline.reviveitem". Returns null for an unknown or
     * null code.
     */
    public String payCodeToProductIdentifier(String payCode) {
        for (int i = 0; i < _productListInfo.length; i += 4) {
            if (_productListInfo[i + 3].equalsIgnoreCase(payCode)) {
                return _productListInfo[i];
            }
        }
        return null;
    }

    /**
     * Dropped without any message before init. Identifiers are matched case-insensitively against
     * offset 0 of each group, and an unknown one only gets a toast.
     */
    public void purchase(final String productIdentifier) {
        if (_isInited == false) {
            return;
        }
        logMsg("Purchasing: " + productIdentifier);

        int idx = -1;
        for (int i = 0; i < _productListInfo.length; i += 4) {
            if (_productListInfo[i].equalsIgnoreCase(productIdentifier)) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            toastMsg("Product not found: " + productIdentifier);
            return;
        }

        final int index = idx;
        _unityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String payCode = _productListInfo[index + 3];
                    // The parse checks that the code is numeric, and its value is only logged. A
                    // 14-digit code such as 30000839170501 is far above the int limit of
                    // 2147483647, which is why a long is used. A NumberFormatException, or any
                    // exception from smsOrder, is reported as OnPurchaseFail.
                    long payCodeId = Long.parseLong(payCode);
                    logMsg("Purchasing: " + payCodeId);
                    // The outcome arrives later in onBillingFinish, not here.
                    _purchase.smsOrder(_unityPlayerActivity, payCode, _listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                }
            }
        });
    }

    public void toastMsg(final String msg) {
        if (_isInited == false) {
            return;
        }
        _unityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(_unityPlayerActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public class IAPListener implements OnSMSPurchaseListener {
        private final String TAG = "IAPListener";

        /**
         * Only status 1001 with a non-null result yields a pay code. Any other status leaves
         * payCode null, payCodeToProductIdentifier returns null for it, and OnPurchaseFail is
         * sent. A 1001 result whose "Paycode" is not in the table also ends as OnPurchaseFail.
         */
        @Override
        public void onBillingFinish(int statusCode, HashMap result) {
            // 支付结束, 具体支付结果通过statusCode表示
            logMsg("billing finish, status code = " + statusCode);

            try {
                String payCode = null;
                // 1001: purchase succeeded
                if (statusCode == 1001 && result != null) {
                    // A "Paycode" value that is not a String makes this cast throw, and the catch
                    // turns that into OnPurchaseFail.
                    payCode = (String) result.get("Paycode");
                }

                String productIdentifier = payCodeToProductIdentifier(payCode);
                if (productIdentifier != null) {
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseOK", productIdentifier);
                } else {
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
            }
        }

        /**
         * Logs the SDK's reason text for the status code, then forwards the raw code to Unity as a
         * decimal string, so 1001 arrives as "1001" without being interpreted here.
         */
        @Override
        public void onInitFinish(int statusCode) {
            logMsg("Init finish, status code = " + statusCode);

            String msg = SMSPurchase.getReason(statusCode);
            logMsg(msg);

            UnityPlayer.UnitySendMessage(_msgManager, "OnInitFinish", "" + statusCode);
        }

    }
}
