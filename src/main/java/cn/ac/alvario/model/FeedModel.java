/*
 * Holds a feed post's text, with its images and videos as string arrays.
 */
package cn.ac.alvario.model;

public class FeedModel {
    public String content;
    public String[] images;
    public String[] video;
}
