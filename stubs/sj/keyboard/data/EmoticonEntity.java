/*
 * Stand-in for the emoticon keyboard library's emoticon entry (sj.keyboard.data.EmoticonEntity),
 * which no package registry serves: an emoticon's picture (a local file path) and its text.
 */
package sj.keyboard.data;

public class EmoticonEntity {
    private final String iconUri;
    private final String content;

    public EmoticonEntity(String iconUri, String content) {
        this.iconUri = iconUri;
        this.content = content;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getContent() {
        return content;
    }
}
