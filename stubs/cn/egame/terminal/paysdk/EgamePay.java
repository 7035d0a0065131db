// Stand-in for the carrier billing SDK, which can't be had here. No money moves: every pay
// answers unpaid (payFailed) unless a test's own call to answerNextPay says otherwise.
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

public class EgamePay {
    public static final int UNPAID = -1;

    private static String nextAnswer;
    private static Map<String, String> nextResult;

    /** For tests alone: the next pay answers "success" or "cancel", with result, or with the map it is given where result is null. */
    public static void answerNextPay(String answer, Map<String, String> result) {
        nextAnswer = answer;
        nextResult = result;
    }

    public static void pay(Activity activity, Map<String, String> paramMap, EgamePayListener listener) {
        String answer = nextAnswer;
        Map<String, String> result = nextResult != null ? nextResult : paramMap;
        nextAnswer = null;
        nextResult = null;
        if ("success".equals(answer)) {
            listener.paySuccess(result);
        } else if ("cancel".equals(answer)) {
            listener.payCancel(result);
        } else {
            listener.payFailed(paramMap, UNPAID);
        }
    }
}
