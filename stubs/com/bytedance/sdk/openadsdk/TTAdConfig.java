/*
 * Stand-in for the Pangle ad SDK's TTAdConfig (not the real SDK): its options have no effect on
 * the stand-in.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {

        private final TTAdConfig config = new TTAdConfig();

        /**
         * The app id is ignored here, so init succeeds without one, unlike the SDK.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
