/*
 * Holds eight string fields and one int for a single record as a plain mutable holder, where each
 * setter stores its argument unchanged and the matching getter returns it, with no validation or
 * conversion between them.
 */
package com.reports.romprofile.models;

public class ModelStories {
    private String fullname, image, profile_pic, storie_pk, storie_type, userid, username,
            video;
    /**
     * Stays 0 until setVideoTime is called, while every string field stays null until set, and no
     * getter substitutes a fallback value.
     */
    private int video_time;

    public String getFullname() {
        return fullname;
    }

    public String getImage() {
        return image;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public String getStorie_pk() {
        return storie_pk;
    }

    public String getStorie_type() {
        return storie_type;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getVideo() {
        return video;
    }

    /**
     * This accessor pair uses camel-case names for the video_time field, unlike the underscore
     * style of the other accessors.
     */
    public int getVideoTime() {
        return video_time;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public void setStorie_pk(String storie_pk) {
        this.storie_pk = storie_pk;
    }

    public void setStorie_type(String storie_type) {
        this.storie_type = storie_type;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideoTime(int video_time) {
        this.video_time = video_time;
    }
}
