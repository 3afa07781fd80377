/*
 * Basic user record: name, mobile, nickname and a nested RealInfo with fuller details.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewUser implements Serializable {
    public String name;
    public String mobile; //手机号
    public String nickname;
    public RealInfo real_info;
}
