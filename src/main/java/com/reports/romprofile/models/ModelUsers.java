/*
 * Carries four string values for one user record as a plain mutable holder, so any field never set
 * reads back as null.
 */
package com.reports.romprofile.models;

public class ModelUsers {
    private String fullname, profile_pic_url, userid, username;

    public String getFullname() {
        return fullname;
    }

    /**
     * Reads the profile_pic_url field, since the accessor name leaves out the _url suffix.
     */
    public String getProfilePic() {
        return profile_pic_url;
    }

    public String getUserId() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setProfilePic(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
