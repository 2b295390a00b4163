/*
 * Holds object storage access credentials, bucket and endpoint, with validPeriodMs stating how
 * long they last.
 */
package cn.ac.alvario.model;

import java.util.Date;

public class OSSModel {
    public String accessKeyId;
    public String accessKeySecret;
    public String bucket;
    public String endpoint;
    public String ossType;
    public String stsToken;
    public long validPeriodMs;
    /**
     * Stamped with the current time in milliseconds when the object is constructed, so each
     * instance records when it was created.
     */
    public long timeStamp = new Date().getTime();

    public OSSModel() {
    }

    @Override
    public String toString() {
        return "OSSModel{" +
                "accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", bucket='" + bucket + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", ossType='" + ossType + '\'' +
                ", stsToken='" + stsToken + '\'' +
                ", validPeriodMs=" + validPeriodMs +
                ", timeStamp=" + timeStamp +
                '}';
    }

}
