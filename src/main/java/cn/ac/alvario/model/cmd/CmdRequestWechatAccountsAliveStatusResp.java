/*
 * Maps each requested account id to whether that account is alive.
 */
package cn.ac.alvario.model.cmd;

import java.util.Map;

public class CmdRequestWechatAccountsAliveStatusResp extends Cmd {
    public Map<Long, Boolean> wechatAccountsAliveStatus;
}
