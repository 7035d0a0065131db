// Stand-in for the carrier billing SDK's pay listener, which can't be had here.
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {
    void paySuccess(Map<String, String> paramMap);

    void payFailed(Map<String, String> paramMap, int errorInt);

    void payCancel(Map<String, String> paramMap);
}
