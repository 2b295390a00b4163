/*
 * Checked exception with no members beyond Exception, so only its type tells it apart.
 */
package cn.ac.alvario.net;

public class TokenException extends Exception {
}
