package com.reports.romprofile.models;

/**
 * Mutable holder with no constructor, so every String field stays null and video_time stays 0
 * until its setter runs.
 */
public class ModelStories {
    private String fullname, image, profile_pic, storie_pk, storie_type, userid, username,
            video;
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
     * The accessor pair is named VideoTime, while the field it reads and writes is video_time.
     */
    public int getVideoTime() {
        return video_time;
    }

    public void setFullname(String fullname1) {
        fullname = fullname1;
    }

    public void setImage(String image1) {
        image = image1;
    }

    public void setProfile_pic(String profile_pic1) {
        profile_pic = profile_pic1;
    }

    public void setStorie_pk(String storie_pk1) {
        storie_pk = storie_pk1;
    }

    public void setStorie_type(String storie_type1) {
        storie_type = storie_type1;
    }

    public void setUserid(String userid1) {
        userid = userid1;
    }

    public void setUsername(String username1) {
        username = username1;
    }

    public void setVideo(String video1) {
        video = video1;
    }

    /**
     * No range check: zero, negative or any other int is stored as given.
     */
    public void setVideoTime(int video_time1) {
        video_time = video_time1;
    }
}
