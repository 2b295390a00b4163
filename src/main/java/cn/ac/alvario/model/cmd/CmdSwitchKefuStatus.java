package cn.ac.alvario.model.cmd;

//switches the customer service (kefu) status
public class CmdSwitchKefuStatus extends Cmd{
    /**
     * True is for making kf online
     * False is for making kf offline
     */
    public boolean online;
}
