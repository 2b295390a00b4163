package cn.ac.alvario.exception;

/**
 * An error of the cloud service, by code (ErrorAction: 45401 timeout, 45402 no connection, 45403
 * unknown host, 45404 http error, 45405 bad data) or by message.
 */
public class CloudServiceException extends Exception {

    public CloudServiceException(int code) {
        super("cloud service error " + code);
    }

    public CloudServiceException(String msg) {
        super(msg);
    }
}
