/*
 * Holds a user's ids, type, contact details, avatar and status. It carries both password and
 * newpassword fields.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class UserDetailData implements Serializable {
    public String uid;
    public int type;
    public String oid;
    public String im_nickname;
    public String im_username;
    public String email;
    public String nickname;
    public String mobile;
    public String avatar;
    public String password;
    public String newpassword;
    public int status;
}
