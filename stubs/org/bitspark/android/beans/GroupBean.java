package org.bitspark.android.beans;

import java.util.List;

/**
 * Stand-in for the host IPTV app's channel folder bean. "channnels" is the host's spelling.
 */
public class GroupBean {
    public int type;
    public String name;
    public boolean restrictedAccess;
    public List<ChannelBean> channnels;

    public GroupBean(int type, String name, boolean restrictedAccess, List<ChannelBean> channnels) {
        this.type = type;
        this.name = name;
        this.restrictedAccess = restrictedAccess;
        this.channnels = channnels;
    }

    /** The group list shows this. */
    @Override public String toString() { return name; }
}
