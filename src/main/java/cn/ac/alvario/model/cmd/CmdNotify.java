package cn.ac.alvario.model.cmd;

public class CmdNotify extends Cmd{

    /**
     * Notify values are compared as exact strings, including case and spaces.
     */
    public interface NOTIFY{
        String AUTH_FAILED = "Auth failed";
        String KICKED_OUT = "Kicked out";
    }

    /**
     * Notify type, one of {@link NOTIFY}
     */
    public String notify;
}
