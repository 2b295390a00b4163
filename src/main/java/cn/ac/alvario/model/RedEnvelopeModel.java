/*
 * Holds a red envelope message's pay message id, sender title and nativeurl string.
 */
package cn.ac.alvario.model;

/**
 *  红包消息
 */

public class RedEnvelopeModel {
    public String paymsgid;
    public String sendertitle;
    public String nativeurl;
}
