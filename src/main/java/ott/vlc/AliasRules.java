/*
 * Holds rules that name catalogue channels, as normalized keys, for one guide channel, and tests a
 * folder key and a channel key against them. GuideAliases builds the rule lists.
 */
package ott.vlc;

import java.util.List;

/**
 * Catalogue channels that a guide channel also stands for, optionally only in one folder.
 */
final class AliasRules {

    private AliasRules() {}

    static final class Rule {
        final String channel;
        /** "" when the rule applies in every folder. */
        final String folder;

        /**
         * Both names are normalized here, the channel with SportsNames.key and the folder with
         * SportsNames.teamKey, so matches can compare with plain equals. A null folder becomes the
         * every-folder value.
         */
        Rule(String channel, String folder) {
            this.channel = SportsNames.key(channel);
            this.folder = folder == null ? "" : SportsNames.teamKey(folder);
        }
    }

    /**
     * An empty channel key never matches.
     */
    static boolean matches(List<Rule> rules, String folderTeamKey, String channelKey) {
        // Returns true on the first rule whose channel equals the key and whose folder is empty or
        // equal to the folder key. An empty list gives false, so callers must pass keys normalized
        // the same way as the rules.
        for (Rule rule : rules) {
            if (!rule.channel.isEmpty() && rule.channel.equals(channelKey)
                    && (rule.folder.isEmpty() || rule.folder.equals(folderTeamKey))) {
                return true;
            }
        }
        return false;
    }
}
