// Stand-in for the Kakao legacy SDK's com.kakao.usermgmt.response.model.UserProfile: the signed-in account.
package com.kakao.usermgmt.response.model;

/**
 * Keeps the id, email and nickname it was built with.
 */
public class UserProfile {

    private final long id;
    private final String email;
    private final String nickname;

    public UserProfile(long id, String email, String nickname) {
        this.id = id;
        this.email = email;
        this.nickname = nickname;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }
}
