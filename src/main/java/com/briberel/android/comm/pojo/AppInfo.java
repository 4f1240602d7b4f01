/*
 * Plain config holder with public fields: an ad page list, privacy links, ad placement ids for
 * each platform in csjAd and ylhAd, and channel, umId and entry strings.
 */
package com.briberel.android.comm.pojo;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {

    /**
     * Starts as an empty list, while every other field starts null.
     */
    public List<String> adPage = new ArrayList<>();
    public UrlInfo privacyInfo;
    public AdInfo csjAd;
    public AdInfo ylhAd;
    public String channel;
    public String umId;
    public String mainEntry;

    public static class AdInfo {
        public String appId;
        public String splashId;
        public String interceptionId;
        public String bannerId;
        public String rewardVideoId;
    }

    public static class UrlInfo {
        public String privacyUrl;
        public String protocolUrl;
        public String appName;
    }
}
