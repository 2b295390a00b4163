package cn.ac.alvario.exception;

/**
 * An error of the cloud service: a numeric code (e.g. 45401 timeout, 45402 no connection, 45403
 * unknown host, 45404 http error, 45405 bad data) or a message.
 */
public class CloudServiceException extends Exception {
    private int code;

    public CloudServiceException(int code) {
        super("cloud service error " + code);
        this.code = code;
    }

    public CloudServiceException(String msg) {
        super(msg);
    }

    public int getCode() {
        return code;
    }
}
