/*
 * Holds branding and deployment settings: product logos, icon and name, storage bucket access
 * fields, protect paths, apiPort and wsPort as strings, and an sslOff switch.
 */
package cn.ac.alvario.model;

public class OemInfo {
    public long id;
    public String productLogo;
    public String loginLogo;
    public String productIco;
    public String productName;
    public long oemType;
    public String createTime;
    public String oemData;
    public String accessKeyId;
    public String accessKeySecret;
    public String bucketName;
    public String endPoint;
    public String ossPathProtect;
    public String ossPathProtectUrl;
    public String messageProtect;
    public String apiPort;
    public String wsPort;
    public boolean sslOff;
}
