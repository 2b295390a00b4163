/*
 * Asks for one post's image URLs to be downloaded for one account.
 */
package cn.ac.alvario.model.cmd;

public class CmdDownloadMomentImages extends Cmd{
    public long wechatAccountId;
    public String snsId;
    public String[] urls;
}
