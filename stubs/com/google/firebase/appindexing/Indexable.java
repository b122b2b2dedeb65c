// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no registry here
// serves: an indexable page is its name, url and description.
package com.google.firebase.appindexing;

public class Indexable {

    private final String name;
    private final String url;
    private final String description;

    private Indexable(String name, String url, String description) {
        this.name = name;
        this.url = url;
        this.description = description;
    }

    @Override
    public String toString() {
        return "Indexable name:" + name + " url:" + url + " description:" + description;
    }

    public static class Builder {
        private String name;
        private String url;
        private String description;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Indexable build() {
            return new Indexable(name, url, description);
        }
    }
}
