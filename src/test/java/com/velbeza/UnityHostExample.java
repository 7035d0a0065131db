/*
 * Runs the three payment plug-ins the way a Unity game would and prints what comes back. It first
 * puts a set-up Activity in UnityPlayer.currentActivity and inits each plug-in under the game
 * object "PayManager". It then buys each product named in the products system property from every
 * plug-in in turn. After each purchase it prints any toast that has newly appeared.
 */
package com.velbeza;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.velbeza.unityegame.UnityEGamePay;
import com.velbeza.unitymmpay.UnityMMPay;
import com.velbeza.unityunipay.UnityUniPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: does a Unity game's part for the three plug-ins and prints what comes back.
 * mvn -q test -Dtest=UnityHostExample -Dproducts=id1,id2 -DappId=... -DappKey=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static final String MANAGER = "PayManager";

    @Test
    public void run() {
        // Log output goes to the console, so each UnityPlayer.UnitySendMessage, which logs under
        // the tag "Unity", is printed.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("UnityEGamePay " + UnityEGamePay.getVersion() + ", UnityMMPay " + UnityMMPay.getVersion()
                + ", UnityUniPay " + UnityUniPay.getVersion());

        UnityEGamePay.instance().init(MANAGER, 1);
        UnityMMPay.instance().init(MANAGER, 1, System.getProperty("appId", ""), System.getProperty("appKey", ""));
        UnityUniPay.instance().init(MANAGER, 1);
        // "id1,id2" gives two rounds; with no -Dproducts, "".split(",") yields one empty id, so
        // one round still runs.
        for (String product : System.getProperty("products", "").split(",")) {
            UnityEGamePay.instance().purchase(product);
            printToast();
            UnityMMPay.instance().purchase(product);
            printToast();
            UnityUniPay.instance().purchase(product);
            printToast();
        }
    }

    /**
     * Counts the toasts already printed; ShadowToast.shownToastCount() keeps growing over the
     * whole run.
     */
    private int toastsShown;

    private void printToast() {
        // Prints only when the count has risen, so a purchase that shows no toast doesn't print
        // the previous one again; if several appeared, only the latest is printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
