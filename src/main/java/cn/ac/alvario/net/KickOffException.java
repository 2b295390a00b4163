/*
 * Checked exception that adds nothing to Exception; only its class sets it apart from other
 * failures.
 */
package cn.ac.alvario.net;

public class KickOffException extends Exception {

}
