/*
 * Connects a Unity game to the Utils payment SDK through one lazily created shared instance. init
 * stores the receiver name and current Activity, creates an IAPListener and calls initSDK on the
 * UI thread. purchase finds the pay code for a product identifier in the flat product table and
 * passes it, with the listener, to Utils.pay, also on the UI thread. The listener's PayResult
 * turns the SDK result code into OnPurchaseOK, OnPurchaseFail or OnPurchaseCancel for the Unity
 * receiver.
 */
package com.velbeza.unityunipay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

public class UnityUniPay {
    final static String TAG = "UnityMMPay";
    final static String _version = "1.0";
    private static UnityUniPay _instance = null;
    private IAPListener _listener;
    private Activity _unityPlayerActivity;
    private String _msgManager;
    private boolean _debugMode;
    private boolean _isInited;
    // Four entries per product: identifier, description, price, pay code.
    public String[] _productListInfo = {
            "threekingdom.offline.replay.2coins",
            "复活",
            "2.00",
            "001",

            "threekingdom.offline.vip1.6coins",
            "VIP",
            "6.00",
            "002",

            "com.velbeza.threekingdom.chs.goldcoin1",
            "1元宝",
            "0.10",
            "003",

            "com.velbeza.threekingdom.chs.goldcoin25",
            "20元宝",
            "2.00",
            "004",

            "com.velbeza.threekingdom.chs.goldcoin100",
            "80元宝",
            "8.00",
            "005",

            "com.velbeza.threekingdom.chs.goldcoin150",
            "100元宝",
            "10.00",
            "006",

            "com.velbeza.threekingdom.chs.goldcoin250",
            "150元宝",
            "15.00",
            "007",

            "threekingdom.offline.itmmallegg2004",
            "优惠扭蛋",
            "0.10",
            "008",

            "threekingdom.offline.itmmalleggcount2004.2coins",
            "优惠扭蛋x10",
            "1.00",
            "009",
    };

    private UnityUniPay() {
    }

    public static String getVersion() {
        return _version;
    }

    /**
     * Creates the object on the first call. The second check inside the class lock keeps two
     * threads that both saw null from building two instances.
     */
    public static UnityUniPay instance() {
        if (_instance == null) {
            synchronized (UnityUniPay.class) {
                if (_instance == null) {
                    _instance = new UnityUniPay();
                }
            }
        }
        return _instance;
    }

    /**
     * Only the first call takes effect, and its arguments are kept. Exceptions from initSDK are
     * printed and nothing is sent to Unity; no init result is reported to the receiver at all.
     */
    public void init(String inMsgManager, int inDebugMode) {
        logMsg("init called");
        if (_isInited == false) {
            _isInited = true;

            _msgManager = inMsgManager;
            _unityPlayerActivity = UnityPlayer.currentActivity;
            _debugMode = (inDebugMode == 1);
            // Built here so that every later pay call shares the same listener.
            _listener = new IAPListener();

            _unityPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Utils.getInstances().initSDK(_unityPlayerActivity, 0);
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
     * Checks offset 3 of each group case-insensitively, so "004" gives
     * "com.velbeza.threekingdom.chs.goldcoin25". Returns null for an unknown or null code.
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
     * Dropped without a message before init; an unknown identifier only gets a toast.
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
                    // Three-digit codes lose their leading zeros when parsed, so "001" is logged
                    // as 1. The unparsed string is what pay receives.
                    long payCodeId = Long.parseLong(payCode);
                    logMsg("Purchasing: " + payCodeId);
                    // The result comes back later through PayResult. Only exceptions thrown by
                    // this call or by the parse become OnPurchaseFail here.
                    Utils.getInstances().pay(_unityPlayerActivity, payCode, _listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                }
            }
        });
    }

    /**
     * Does nothing before init. Otherwise shows a long Toast on the UI thread of the stored
     * Activity.
     */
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

    public class IAPListener implements Utils.UnipayPayResultListener {
        private final String TAG = "IAPListener";

        /**
         * Result codes other than those listed below, such as 1 or 4, send nothing, so the game
         * gets no outcome for them. On success the identifier is derived from the paycode the SDK
         * returns, not from the one purchase sent.
         */
        @Override
        public void PayResult(String paycode, int resultCode, String description) {
            // 9 and 15 count as success, 2 as failure, 3 and 6 as cancel
            if (resultCode == 9
                    || resultCode == 15) {
                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseOK", payCodeToProductIdentifier(paycode));
            } else if (resultCode == 2) {
                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
            } else if (resultCode == 3) {
                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseCancel", "");
            } else if (resultCode == 6) {
                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseCancel", "");
            }
        }
    }
}
