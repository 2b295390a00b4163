/*
 * Identifies the tenant an account belongs to by id, guid, name and type.
 */
package cn.ac.alvario.model;

public class CloudAccountTenant {
    public String deployName;
    public String guid;
    public long id;
    public String name;
    public int tenantType;
}
