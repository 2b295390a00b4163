/*
 * Answers an image download command with the account, post and URLs.
 */
package cn.ac.alvario.model.cmd;

public class CmdDownloadMomentImagesResult extends Cmd{
    public long wechatAccountId;
    public String snsId;
    public String[] urls;
}
