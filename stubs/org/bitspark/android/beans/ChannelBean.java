package org.bitspark.android.beans;

import java.util.List;

/**
 * Stand-in for the host IPTV app's channel bean, with the members the app reads.
 */
public class ChannelBean {

    public static class Name {
        final String init;

        public Name(String init) { this.init = init; }

        public String getInit() { return init; }
    }

    public static class Tag {
        final boolean restrictedAccess;

        public Tag(boolean restrictedAccess) { this.restrictedAccess = restrictedAccess; }

        public boolean isRestrictedAccess() { return restrictedAccess; }
    }

    final int chid;
    final Name name;
    final List<String> sources;
    final List<Tag> tags;
    /** The row's logo colour, or null for none. */
    public final String logo;

    public ChannelBean(int chid, String name, List<String> sources, List<Tag> tags, String logo) {
        this.chid = chid;
        this.name = new Name(name);
        this.sources = sources;
        this.tags = tags;
        this.logo = logo;
    }

    public int getChid() { return chid; }

    public Name getName() { return name; }

    public List<String> getSources() { return sources; }

    public List<Tag> getTags() { return tags; }
}
