/*
 * Robolectric tests that drive each plug-in through init and purchase, as a Unity game would. Each
 * check reads back what reached the game: UnityPlayer.UnitySendMessage logs every message under
 * the tag "Unity" as "object.method(message)", and toasts are read through ShadowToast. The
 * billing classes answer unpaid or failed by default. A test calls answerNextPay or
 * answerNextOrderPaid just before the purchase it affects, and one pay uses that answer up.
 * startGame clears every plug-in's stored instance and the pending EgamePay answer before each
 * test.
 */
package com.velbeza;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;
import com.velbeza.unityegame.UnityEGamePay;
import com.velbeza.unitymmpay.UnityMMPay;
import com.velbeza.unityunipay.UnityUniPay;
import mm.sms.purchasesdk.SMSPurchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPayPluginsTest {
    static final String MANAGER = "PayManager";
    static final String PRODUCT = "threekingdom.offline.vip1.6coins";

    /** As Unity does: a fresh game Activity, and plug-ins that the game has not yet inited. */
    @Before
    public void startGame() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nulls the private static _instance field of each plug-in class through reflection;
        // setAccessible is needed because the field is not public.
        for (Class<?> plugin : new Class<?>[] {UnityEGamePay.class, UnityMMPay.class, UnityUniPay.class}) {
            Field instance = plugin.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // EgamePay keeps its next answer in static fields, which outlive a test; clearing them
        // makes the next pay call payFailed. Utils and SMSPurchase clear their own next answer on
        // each pay.
        EgamePay.answerNextPay(null, null);
    }

    /**
     * Returns, in the order they were logged, the messages of the entries tagged "Unity".
     */
    static List<String> sentToUnity() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /**
     * For example, message("OnPurchaseOK", "x") gives "PayManager.OnPurchaseOK(x)", the same form
     * UnitySendMessage logs.
     */
    static String message(String method, String text) {
        return MANAGER + "." + method + "(" + text + ")";
    }

    // UnityEGamePay

    @Test
    public void eGamePurchaseRelaysThePayAnswer() {
        UnityEGamePay pay = UnityEGamePay.instance();
        pay.init(MANAGER, 1);
        // No answer is set yet, so EgamePay calls payFailed and the game should get OnPurchaseFail
        // with empty text.
        pay.purchase(PRODUCT);
        EgamePay.answerNextPay("success", null);
        pay.purchase(PRODUCT);
        EgamePay.answerNextPay("cancel", null);
        pay.purchase(PRODUCT);
        assertEquals(Arrays.asList(message("OnPurchaseFail", ""), message("OnPurchaseOK", PRODUCT),
                message("OnPurchaseCancel", "")), sentToUnity());
    }

    @Test
    public void eGamePurchaseFailsWithoutAPayCodeOrToolsAlias() {
        UnityEGamePay pay = UnityEGamePay.instance();
        pay.init(MANAGER, 1);
        EgamePay.answerNextPay("success", null);
        // The pay answers success here, yet the test expects OnPurchaseFail for this product.
        pay.purchase("threekingdom.offline.itmmallegg2004");
        // An empty result map replaces the request map that success would otherwise hand back;
        // this is expected to fail as well.
        EgamePay.answerNextPay("success", new HashMap<String, String>());
        pay.purchase(PRODUCT);
        assertEquals(Arrays.asList(message("OnPurchaseFail", ""), message("OnPurchaseFail", "")), sentToUnity());
    }

    // UnityMMPay

    @Test
    public void mmInitSendsTheSdkStatus() {
        UnityMMPay.instance().init(MANAGER, 1, "appId", "appKey");
        // SMSPurchase.INIT_OK is 100, so the expected message is "PayManager.OnInitFinish(100)".
        assertEquals(Arrays.asList(message("OnInitFinish", "" + SMSPurchase.INIT_OK)), sentToUnity());
    }

    @Test
    public void mmPurchaseRelaysTheOrderAnswer() {
        UnityMMPay pay = UnityMMPay.instance();
        pay.init(MANAGER, 1, "appId", "appKey");
        pay.purchase(PRODUCT);
        SMSPurchase.answerNextOrderPaid();
        pay.purchase(PRODUCT);
        assertEquals(Arrays.asList(message("OnInitFinish", "" + SMSPurchase.INIT_OK), message("OnPurchaseFail", ""),
                message("OnPurchaseOK", PRODUCT)), sentToUnity());
    }

    // UnityUniPay

    @Test
    public void uniPurchaseRelaysTheResultCode() {
        UnityUniPay pay = UnityUniPay.instance();
        pay.init(MANAGER, 1);
        pay.purchase(PRODUCT);
        // Traced from the assertion: with no answer set, Utils answers 2 and the game gets
        // OnPurchaseFail; codes 9 and 15 give OnPurchaseOK, and 3 and 6 give OnPurchaseCancel.
        Utils.answerNextPay(9);
        pay.purchase(PRODUCT);
        Utils.answerNextPay(3);
        pay.purchase(PRODUCT);
        Utils.answerNextPay(15);
        pay.purchase(PRODUCT);
        Utils.answerNextPay(6);
        pay.purchase(PRODUCT);
        assertEquals(Arrays.asList(message("OnPurchaseFail", ""), message("OnPurchaseOK", PRODUCT),
                message("OnPurchaseCancel", ""), message("OnPurchaseOK", PRODUCT), message("OnPurchaseCancel", "")),
                sentToUnity());
    }

    // Every plug-in

    @Test
    public void unknownProductIsToastedAndNotSent() {
        UnityEGamePay.instance().init(MANAGER, 1);
        UnityMMPay.instance().init(MANAGER, 1, "appId", "appKey");
        UnityUniPay.instance().init(MANAGER, 1);
        // Snapshot of the init messages, so the last assertion shows that no purchase of an
        // unknown product sent anything to the game.
        List<String> sentByInit = sentToUnity();
        UnityEGamePay.instance().purchase("no.such.product");
        // Checked after each purchase, since getTextOfLatestToast only returns the most recent
        // toast.
        assertEquals("Product not found: no.such.product", ShadowToast.getTextOfLatestToast());
        UnityMMPay.instance().purchase("no.such.product.mm");
        assertEquals("Product not found: no.such.product.mm", ShadowToast.getTextOfLatestToast());
        UnityUniPay.instance().purchase("no.such.product.uni");
        assertEquals("Product not found: no.such.product.uni", ShadowToast.getTextOfLatestToast());
        assertEquals(sentByInit, sentToUnity());
    }
}
