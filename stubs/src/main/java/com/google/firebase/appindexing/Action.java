// Stand-in for Firebase App Indexing's Action: a user action (such as viewing) on an object named
// and addressed by an app URL and a web URL.
package com.google.firebase.appindexing;

public final class Action {

    private final String mType;
    private final String mName;
    private final String mUrl;
    private final String mWebUrl;

    private Action(String type, String name, String url, String webUrl) {
        mType = type;
        mName = name;
        mUrl = url;
        mWebUrl = webUrl;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public static class Builder {
        public static final String VIEW_ACTION = "ViewAction";

        private final String mType;
        private String mName;
        private String mUrl;
        private String mWebUrl;

        public Builder(String actionType) {
            mType = actionType;
        }

        public Builder setObject(String name, String url, String webUrl) {
            mName = name;
            mUrl = url;
            mWebUrl = webUrl;
            return this;
        }

        public Action build() {
            return new Action(mType, mName, mUrl, mWebUrl);
        }
    }
}
