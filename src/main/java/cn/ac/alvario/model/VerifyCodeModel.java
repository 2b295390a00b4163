/*
 * Pairs a verification code image string with the session id it belongs to.
 */
package cn.ac.alvario.model;

public class VerifyCodeModel {
   public String verifyCodeImage;
   public String verifySessionId;
}
