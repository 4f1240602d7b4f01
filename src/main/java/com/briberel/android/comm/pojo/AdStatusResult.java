/*
 * Pairs a status with the ad switch data; the status stays -1 unless set.
 */
package com.briberel.android.comm.pojo;

public class AdStatusResult {

    private int status = -1;
    private AdSwitchResult data;

    public int getStatus() {
        return status;
    }

    public AdSwitchResult getData() {
        return data;
    }
}
