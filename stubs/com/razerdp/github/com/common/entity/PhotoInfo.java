// Stand-in for the moments library's photo entity (razerdp friend-circle common entities), written
// from its callers: one image of a moment, its url and, when known, its size.
package com.razerdp.github.com.common.entity;

public class PhotoInfo {

    private String url;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
