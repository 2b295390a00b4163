/*
 * Base for command messages; cmdType holds the runtime subclass's simple name, such as CmdSignIn.
 */
package cn.ac.alvario.model.cmd;

public class Cmd {
    public String cmdType = getClass().getSimpleName();

    public long seq;
}
