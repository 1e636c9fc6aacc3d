// Stand-in for the Facebook Audience Network's NativeAdBase (an ad service, not rebuilt here): no
// ad ever loads, so it has no content.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {
    public static class Image {
        String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
    }

    public String getAdHeadline() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }
}
