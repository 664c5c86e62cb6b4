/*
 * Serializable pair of a user ID and an integer result, both set only by the constructor.
 */
package com.brivilin.facesdk;

import java.io.Serializable;

public class mipsDeleteResult implements Serializable {
    public int userID;
    public int result;

    public mipsDeleteResult(int ID, int ret) {
        userID = ID;
        result = ret;
    }
}
