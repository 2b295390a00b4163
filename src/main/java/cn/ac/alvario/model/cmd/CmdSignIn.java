/*
 * Signs a client in with an account id and an access token.
 */
package cn.ac.alvario.model.cmd;

public class CmdSignIn extends Cmd{
    public long accountId;
    public String client;
    public String accessToken;
}
