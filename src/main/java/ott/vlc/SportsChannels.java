/*
 * Finds live channels in the host app through reflection and starts playback of one of them.
 * groups() reads the host's static map of folder id to folder object. find walks the folders in
 * ascending id order, skips hidden ones, and matches each channel's normalized name against the
 * query or its alias rules. It keeps one Choice per channel id, preferring unrestricted copies.
 * open re-validates a Choice against the current map before handing it to the host player. field
 * and call share the two per-class lookup caches below.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import com.zeppplay.ott.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Reflection bridge to the host app's live channels and player. */
final class SportsChannels {
    /**
     * Public no-argument methods resolved by call, cached by name under the object's runtime
     * class, so each concrete subclass gets its own inner map.
     */
    private static final Map<Class<?>, Map<String, Method>> methods = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
    /**
     * Public fields resolved by field, cached the same way.
     */
    private static final Map<Class<?>, Map<String, Field>> fields = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

    /**
     * A matched channel. bean is the host channel object that open passes back to the player, and
     * id is its channel id. groupId is the folder it was found in, and restricted is true when the
     * folder or any of its tags requires a parental unlock.
     */
    static final class Choice {
        final Object bean;
        final String name;
        final String folder;
        final int id;
        final boolean restricted;
        final int groupId;

        Choice(Object bean, String name, String folder, int id, boolean restricted, int groupId) {
            this.bean = bean;
            this.name = name;
            this.folder = folder;
            this.id = id;
            this.restricted = restricted;
            this.groupId = groupId;
        }
    }

    /**
     * Uses Class.getField, so inherited public fields resolve too. An unknown name throws
     * NoSuchFieldException to the caller, and a null object throws NullPointerException before any
     * lookup.
     */
    static Object field(Object o, String n) throws Exception {
        Class<?> type = o.getClass();
        Map<String, Field> typeFields = fields.get(type);
        if (typeFields == null) {
            typeFields = new ConcurrentHashMap<String, Field>();
            fields.put(type, typeFields);
        }
        Field f = typeFields.get(n);
        if (f == null) {
            f = type.getField(n);
            typeFields.put(n, f);
        }
        return f.get(o);
    }

    /**
     * Exceptions thrown by the invoked method reach the caller wrapped in
     * InvocationTargetException.
     */
    static Object call(Object o, String n) throws Exception {
        Class<?> type = o.getClass();
        Map<String, Method> typeMethods = methods.get(type);
        if (typeMethods == null) {
            typeMethods = new ConcurrentHashMap<String, Method>();
            methods.put(type, typeMethods);
        }
        Method m = typeMethods.get(n);
        if (m == null) {
            m = type.getMethod(n);
            typeMethods.put(n, m);
        }
        return m.invoke(o);
    }

    /**
     * Returns null when the class or field can't be reached; callers treat any non-Map value as
     * having no channels.
     */
    static Object groups() {
        try {
            return Class.forName("v5.e").getField("d").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure to read the flag yields false, so restricted channels stay blocked.
     */
    static boolean unlocked() {
        try {
            return Class.forName("org.bitspark.android.Spark").getField("o1").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean ready() {
        Object groups = groups();
        return groups instanceof Map && !((Map<?, ?>) groups).isEmpty();
    }

    /**
     * Clicks the menu radio button only while the folder map is absent or empty. It does nothing
     * if the view is missing or is not a RadioButton.
     */
    static void ensure(Activity activity) {
        if (ready()) return;
        View menu = activity.findViewById(R.id.rb_menu);
        if (menu instanceof RadioButton) menu.performClick();
    }

    /**
     * Results come out in ascending channel id order because they are collected in a TreeMap keyed
     * by chid.
     */
    static List<Choice> find(Activity activity, String query) {
        TreeMap<Integer, Choice> matches = new TreeMap<Integer, Choice>();
        List<AliasRules.Rule> aliases = GuideAliases.forGuide(activity, query);
        String expected = SportsNames.key(query);
        // An empty query key returns no matches; otherwise every channel whose own key normalizes
        // to empty would compare equal to it.
        if (expected.isEmpty()) return new ArrayList<Choice>();
        Object groupsValue = groups();
        if (!(groupsValue instanceof Map)) return new ArrayList<Choice>();
        Map<?, ?> groups = (Map<?, ?>) groupsValue;
        Set<String> hidden = Folders.hidden(activity, 0);
        ArrayList<Integer> ordered = new ArrayList<Integer>();
        // Only non-negative Integer keys count as folders. Sorting makes lower folder ids searched
        // first, which decides ties between equally restricted copies.
        for (Object k : groups.keySet()) if (k instanceof Integer && ((Integer) k) >= 0) ordered.add((Integer) k);
        Collections.sort(ordered);
        for (Integer id : ordered) {
            // Hidden folders are stored as id strings, so the id is compared through toString.
            if (hidden.contains(id.toString())) continue;
            Object group = groups.get(id);
            try {
                boolean groupRestricted = Boolean.TRUE.equals(field(group, "restrictedAccess"));
                String folder = String.valueOf(field(group, "name"));
                // The folder's team key is only needed by the alias rules, so it is skipped when
                // none exist.
                String expectedTeam = aliases.isEmpty() ? "" : SportsNames.teamKey(folder);
                Object list = field(group, "channnels");
                if (!(list instanceof Iterable)) continue;
                for (Object c : (Iterable<?>) list) {
                    // A channel that fails reflection is skipped; the rest of the folder is still searched.
                    try {
                        String channel = String.valueOf(call(call(c, "getName"), "getInit"));
                        String actual = SportsNames.key(channel);
                        // A channel is accepted on exact key equality, or when an alias rule
                        // accepts the folder's team key together with this channel's key.
                        if (!expected.equals(actual)
                                && !AliasRules.matches(aliases, expectedTeam, actual)) continue;
                        int chid = ((Number) call(c, "getChid")).intValue();
                        Object sources = call(c, "getSources");
                        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
                        // A channel is restricted if its folder is, or if any of its tags reports
                        // restricted access.
                        boolean restricted = groupRestricted;
                        Object quality = call(c, "getTags");
                        if (quality instanceof Iterable) {
                            for (Object item : (Iterable<?>) quality) {
                                if (Boolean.TRUE.equals(call(item, "isRestrictedAccess"))) restricted = true;
                            }
                        }
                        Choice candidate = new Choice(c, channel, folder, chid, restricted, id.intValue());
                        Choice previous = matches.get(chid);
                        // Suppose chid 12 is restricted in folder 3 and unrestricted in folder 7.
                        // Folder 3 is searched first and stored, then folder 7 replaces it. Two
                        // unrestricted copies keep the one from the lower folder.
                        if (previous == null || (previous.restricted && !restricted)) matches.put(chid, candidate);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<Choice>(matches.values());
    }

    /**
     * Re-checks the choice against the live folder map, because visibility, folder contents or
     * sources may have changed since find. Each failure throws IllegalStateException with a
     * user-facing message.
     */
    static void open(Activity activity, Choice choice) throws Exception {
        Object groupsValue = groups();
        Object group = groupsValue instanceof Map ? ((Map<?, ?>) groupsValue).get(choice.groupId) : null;
        if (group == null || Folders.hidden(activity, 0).contains(String.valueOf(choice.groupId)))
            throw new IllegalStateException("El canal ya no está disponible en tus carpetas visibles.");
        Object list = field(group, "channnels");
        boolean exists = false;
        // Identity comparison: the very same channel object must still be in the folder, not
        // merely an equal one.
        if (list instanceof Iterable) for (Object c : (Iterable<?>) list) if (c == choice.bean) { exists = true; break; }
        if (!exists || ((Number) call(choice.bean, "getChid")).intValue() != choice.id)
            throw new IllegalStateException("El canal ya no está disponible en tus carpetas visibles.");
        Object sources = call(choice.bean, "getSources");
        if (!(sources instanceof List) || ((List<?>) sources).isEmpty())
            throw new IllegalStateException("El canal ya no tiene una emisión disponible.");
        // Restriction is recomputed from current state instead of trusting choice.restricted.
        boolean restricted = Boolean.TRUE.equals(field(group, "restrictedAccess"));
        Object quality = call(choice.bean, "getTags");
        if (quality instanceof Iterable) for (Object item : (Iterable<?>) quality) if (Boolean.TRUE.equals(call(item, "isRestrictedAccess"))) restricted = true;
        if (restricted && !unlocked())
            throw new IllegalStateException("Desbloquea primero la carpeta con el control parental de TV en directo.");
        // A null value here means the live channels have not loaded yet.
        Object player = field(activity, "I");
        if (player == null) throw new IllegalStateException("Espera a que se carguen los canales de TV en directo.");
        Class<?> beanType = Class.forName("org.bitspark.android.beans.ChannelBean");
        // The method is looked up by its exact parameter type, so the bean must be an instance of
        // that class.
        player.getClass().getMethod("j0", beanType).invoke(player, choice.bean);
    }
}
