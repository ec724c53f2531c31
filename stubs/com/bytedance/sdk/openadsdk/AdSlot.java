/*
 * Stand-in for the Pangle ad SDK's AdSlot (not the real SDK): the ad request.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    String codeId;
    /** Express view size in dp. */
    float expressWidth, expressHeight;
    /** Splash image size in px. */
    int imageWidth, imageHeight;
    int adCount = 1;

    public static class Builder {

        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        /**
         * The flag is dropped in this stub; the SDK's builder records deep-link support in the
         * request.
         */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.expressWidth = width;
            slot.expressHeight = height;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public Builder setAdCount(int count) {
            slot.adCount = count;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
