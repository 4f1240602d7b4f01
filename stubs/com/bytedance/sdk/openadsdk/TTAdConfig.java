// Stand-in for the Pangle (穿山甲) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private String mAppId;

    public String getAppId() {
        return mAppId;
    }

    public static class Builder {
        private final TTAdConfig mConfig = new TTAdConfig();

        public Builder appId(String appId) {
            mConfig.mAppId = appId;
            return this;
        }

        /**
         * This stub keeps only appId; every other setter ignores its argument, whereas the SDK's
         * builder records it.
         */
        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder appName(String name) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public TTAdConfig build() {
            return mConfig;
        }
    }
}
