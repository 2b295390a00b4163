/*
 * Asks whether each listed WeChat account is alive.
 */
package cn.ac.alvario.model.cmd;

import java.util.ArrayList;
import java.util.List;

public class CmdRequestWechatAccountsAliveStatus extends Cmd{

    public List<Long> wechatAccountIds;

    public CmdRequestWechatAccountsAliveStatus(){}

    /**
     * Boxes each id into a new list in argument order; no arguments give an empty list, while the
     * no-arg constructor leaves the list null.
     */
    public CmdRequestWechatAccountsAliveStatus(long... wechatAccountIds){
        this.wechatAccountIds = new ArrayList<>();
        for(long id : wechatAccountIds)
            this.wechatAccountIds.add(id);
    }
}
