/*
 * Connects a Unity game to the EgamePay SDK through one lazily created shared instance. Unity
 * calls init once with the name of a receiver object, then calls purchase with a product
 * identifier. purchase finds that identifier in the flat product table, takes its pay code and
 * description, and hands them to EgamePay.pay on the Activity's UI thread. The SDK callbacks map
 * the returned pay code back to an identifier through payCodeToProductIdentifier. They report
 * OnPurchaseOK, OnPurchaseFail or OnPurchaseCancel to the receiver with
 * UnityPlayer.UnitySendMessage.
 */
package com.velbeza.unityegame;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityEGamePay {
    final static String TAG = "UnityEGame";
    final static String _version = "1.0";

    private static UnityEGamePay _instance = null;

    Activity _unityPlayerActivity;
    String _msgManager;

    private boolean _debugMode;
    private boolean _isInited;

    /**
     * Private so that instance() is the only way to obtain an object.
     */
    private UnityEGamePay() {
    }

    // Four entries per product: identifier, description, price, pay code.
    public String[] _productListInfo = {
            "threekingdom.offline.replay.2coins",
            "复活",
            "2.00",
            "5017456",

            "threekingdom.offline.vip1.6coins",
            "VIP",
            "6.00",
            "5017457",

            "com.velbeza.threekingdom.chs.goldcoin1",
            "1元宝",
            "0.10",
            "xxxxx",

            "com.velbeza.threekingdom.chs.goldcoin25",
            "20元宝",
            "2.00",
            "5017458",

            "com.velbeza.threekingdom.chs.goldcoin100",
            "80元宝",
            "8.00",
            "5017459",

            "com.velbeza.threekingdom.chs.goldcoin150",
            "100元宝",
            "10.00",
            "5017460",

            "com.velbeza.threekingdom.chs.goldcoin250",
            "150元宝",
            "15.00",
            "5017461",

            "threekingdom.offline.itmmallegg2004",
            "优惠扭蛋",
            "0.10",
            "xxxxx",

            "threekingdom.offline.itmmalleggcount2004.2coins",
            "优惠扭蛋x10",
            "1.00",
            "5017462",
    };

    public static String getVersion() {
        return _version;
    }

    /**
     * Creates the object on the first call. The second null check inside the class lock stops two
     * threads that both saw null from each building an instance.
     */
    public static UnityEGamePay instance() {
        if (_instance == null) {
            synchronized (UnityEGamePay.class) {
                if (_instance == null) {
                    _instance = new UnityEGamePay();
                }
            }
        }
        return _instance;
    }

    /**
     * Only the first call takes effect, because _isInited is set before the fields are filled;
     * later calls change nothing whatever their arguments. On that first call _debugMode is still
     * false, so "init called" is not logged then.
     */
    public void init(String inMsgManager, int inDebugMode) {
        logMsg("init called");
        if (_isInited == false) {
            _isInited = true;

            _msgManager = inMsgManager;
            // Captures the Activity Unity is running in at init time; purchase and toastMsg post
            // their UI work to this Activity.
            _unityPlayerActivity = UnityPlayer.currentActivity;
            _debugMode = (inDebugMode == 1);
        }
    }

    public void logMsg(String msg) {
        if (_debugMode) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Compares offset 3 of each four-entry group case-insensitively and returns offset 0 of the
     * same group, so "5017458" yields "com.velbeza.threekingdom.chs.goldcoin25". Returns null when
     * no group matches, including for a null payCode, since equalsIgnoreCase(null) is false.
     */
    public String payCodeToProductIdentifier(String payCode) {
        // Relies on the table length being a multiple of four; otherwise i + 3 runs past the end
        // in the last group.
        for (int i = 0; i < _productListInfo.length; i += 4) {
            if (_productListInfo[i + 3].equalsIgnoreCase(payCode)) {
                return _productListInfo[i];
            }
        }
        return null;
    }

    public void purchase(final String productIdentifier) {
        // Before init there is no stored Activity or receiver, so the call is dropped and Unity
        // gets no message.
        if (_isInited == false) {
            return;
        }
        logMsg("Purchasing: " + productIdentifier);

        int idx = -1;
        // Stepping by 4 visits only identifier slots, so a description or pay code equal to the
        // argument never matches.
        for (int i = 0; i < _productListInfo.length; i += 4) {
            if (_productListInfo[i].equalsIgnoreCase(productIdentifier)) {
                idx = i;
                break;
            }
        }
        // An unknown identifier shows a toast but sends no OnPurchase message to the receiver.
        if (idx == -1) {
            toastMsg("Product not found: " + productIdentifier);
            return;
        }

        final int index = idx;
        _unityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String payCode = _productListInfo[index + 3];
                    String productDesc = _productListInfo[index + 1];

                    // Parsed only to check that the pay code is numeric. A code such as "xxxxx"
                    // throws NumberFormatException here, before EgamePay.pay, and the catch
                    // reports OnPurchaseFail.
                    long payCodeId = Long.parseLong(payCode);
                    logMsg("Purchasing: " + payCodeId);
                    // The SDK receives the pay code under "toolsAlias" and the description under
                    // "toolsDesc"; paySuccess reads "toolsAlias" back from the map it is handed.
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("toolsAlias", payCode);
                    paramMap.put("toolsDesc", productDesc);

                    EgamePay.pay(_unityPlayerActivity, paramMap, new EgamePayListener() {
                        @Override
                        public void paySuccess(Map<String, String> paramMap) {
                            String productCode = paramMap.get("toolsAlias");
                            // Without the alias the product can't be identified, so a success is
                            // reported to Unity as a failure.
                            if (productCode == null) {
                                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                                return;
                            }

                            String productId = payCodeToProductIdentifier(productCode);
                            // An alias that is not in the table sends no message at all.
                            if (productId != null) {
                                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseOK", productId);
                            }
                        }

                        @Override
                        public void payFailed(Map<String, String> paramMap, int errorInt) {
                            UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                        }

                        @Override
                        public void payCancel(Map<String, String> paramMap) {
                            UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseCancel", "");
                        }
                    });
                }
                catch (Exception e) {
                    // Any exception from the parse or from EgamePay.pay ends as OnPurchaseFail.
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", "");
                }
            }
        });
    }

    /**
     * Does nothing before init, when no Activity is stored. The Toast is built and shown on the UI
     * thread.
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

}
