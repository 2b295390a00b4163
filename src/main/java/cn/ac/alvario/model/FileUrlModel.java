/*
 * Describes a file link by title, description, type and url strings.
 */
package cn.ac.alvario.model;

public class FileUrlModel {
    public String desc;
    public String title;
    public String type;
    public String url;
}
