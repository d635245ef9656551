/*
 * Plain JUnit tests of SportsNames, which folds channel and team names into keys for matching. key
 * strips leading markers and numbering, country prefixes, quality tags and spaces, and rewrites
 * several broadcaster spellings into one form; teamKey only folds case, accents and punctuation.
 * matches compares two names by their keys.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SportsNamesTest {

    @Test
    public void keysDropPrefixesAndQualities() {
        assertEquals("mlaliga", SportsNames.key("★ 1. M+ LaLiga HD"));
        assertEquals("dazn1", SportsNames.key("ESPAÑA| DAZN 1 FHD"));
        assertEquals("dazn1", SportsNames.key("ES: DAZN 1 1080p"));
        // Spanish country prefixes are dropped while a UK one gives an empty key, as null does;
        // matches refuses empty keys even when the two names are equal.
        assertEquals("", SportsNames.key("UK: Sky Sports"));
        assertEquals("", SportsNames.key(null));
    }

    @Test
    public void keysRewriteTheBroadcastersNames() {
        assertEquals("mplusdeportes2", SportsNames.key("Movistar+ Deportes 2 HD"));
        assertEquals("mplusdeportes", SportsNames.key("Movistar Plus+ Deportes"));
        assertEquals("mplus", SportsNames.key("M+ Plus+"));
        assertEquals("mlaliga", SportsNames.key("Movistar La Liga"));
        assertEquals("mcampeones", SportsNames.key("M+ Liga de Campeones"));
        assertEquals("campeones2", SportsNames.key("Liga Campeones 2"));
        assertEquals("daznf1", SportsNames.key("DAZN Fórmula 1"));
        assertEquals("mlaliga2", SportsNames.key("M+ LaLiga TV 2"));
        assertEquals("mbaloncesto2", SportsNames.key("Baloncesto por M+ 2"));
        // A trailing 1 is dropped here while a 2 is kept.
        assertEquals("mbaloncesto", SportsNames.key("Baloncesto por M+ 1"));
        assertEquals("teledeporte", SportsNames.key("TDP HD"));
    }

    @Test
    public void matchesNeedAKeyAndTeamKeysOnlyFold() {
        assertTrue(SportsNames.matches("M+ LaLiga", "Movistar LaLiga FHD"));
        assertFalse(SportsNames.matches("UK: Sky", "UK: Sky"));
        assertFalse(SportsNames.matches("", ""));
        assertEquals("atleticodemadrid", SportsNames.teamKey("Atlético de Madrid"));
        // Unlike key, teamKey keeps quality words such as HD.
        assertEquals("fcbarcelonahd", SportsNames.teamKey("FC Barcelona (HD)"));
        assertEquals("", SportsNames.teamKey(null));
    }
}
