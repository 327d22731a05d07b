// Stand-in for Google Play services App Indexing, which no registry here serves: an action that the screen reports.
package com.google.android.gms.appindexing;

public class Action {

    /**
     * Bare type names here, while Google Play services defines these constants as full schema.org
     * type URLs.
     */
    public static final String TYPE_VIEW = "ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "CompletedActionStatus";

    private final String text;

    private Action(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(type + " " + object + " " + status);
        }
    }
}
