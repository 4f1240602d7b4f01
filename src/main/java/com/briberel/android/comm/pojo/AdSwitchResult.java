/*
 * Holds ad switch settings: four int flags that start at 1, a dialog style, the chosen ad platform
 * and a special-city flag, each with a getter and a setter. Two extra getters are aliases:
 * getTableScreenId reads jili and getInteractionState reads dialogStyle.
 */
package com.briberel.android.comm.pojo;

public class AdSwitchResult {

    public static final int STATE_INTERACTION_COMMENT = 1;
    public static final int STATE_COMMENT_REWARD = 2;
    public static final int STATE_INTERACTION = 3;

    public int haoping = 1;
    public int qidongye = 1;
    public int jili = 1;
    public int banner = 1;
    /**
     * dialogStyle starts at 0, which matches none of the STATE_ constants above, whose values run
     * from 1 to 3.
     */
    public int dialogStyle = 0;

    public static final int TYPE_AD_PLATFORM_CSJ = 0;
    public static final int TYPE_AD_PLATFORM_YLH = 1;
    /**
     * Defaults to TYPE_AD_PLATFORM_YLH (1) until set; TYPE_AD_PLATFORM_CSJ is 0.
     */
    public int adsPlatform = TYPE_AD_PLATFORM_YLH;

    public int getHaoping() {
        return haoping;
    }

    public void setHaoping(int haoping) {
        this.haoping = haoping;
    }

    public int getQidongye() {
        return qidongye;
    }

    public void setQidongye(int qidongye) {
        this.qidongye = qidongye;
    }

    public int getJili() {
        return jili;
    }

    public void setJili(int jili) {
        this.jili = jili;
    }

    public int getBanner() {
        return banner;
    }

    public void setBanner(int banner) {
        this.banner = banner;
    }

    public int getDialogStyle() {
        return dialogStyle;
    }

    public void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    public int getAdsPlatform() {
        return adsPlatform;
    }

    public void setAdsPlatform(int adsPlatform) {
        this.adsPlatform = adsPlatform;
    }

    public int getTableScreenId() {
        return jili;
    }

    public int getInteractionState() {
        return dialogStyle;
    }

    /**
     * Unlike the int fields, this flag starts false.
     */
    public boolean fromSpecialCity;

    public boolean isFromSpecialCity() {
        return fromSpecialCity;
    }

    public void setFromSpecialCity(boolean fromSpecialCity) {
        this.fromSpecialCity = fromSpecialCity;
    }

}
