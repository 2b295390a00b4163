/*
 * Bundles a cloud account's user info, privilege list and tenant in one response.
 */
package cn.ac.alvario.model;

import java.util.List;

public class CloudAccount {
    public CloudAccountInfo account;
    public List<String> privilegeFrags;
    public CloudAccountTenant tenant;
}
