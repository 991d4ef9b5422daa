/*
 * Static one-call helpers for a map-backed key set, an accessibility flag and a default-valued
 * lookup on the host activity; no state is kept between calls.
 */
package compat;

import host.FlutterHostActivity;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CompatHelper {
    public static Object getValueOrDefault(FlutterHostActivity activity, String key) {
        return activity.getOrDefault(key, 1000);
    }

    public static ConcurrentHashMap.KeySetView<Integer, Boolean> keySetOf(ConcurrentHashMap<Integer, Boolean> map) {
        // Keys added through this view are stored with the value TRUE; the no-argument keySet view
        // would reject add instead.
        return map.keySet(Boolean.TRUE);
    }

    public static void hideFromAccessibility(AccessibilityNodeInfo node) {
        node.setImportantForAccessibility(false);
    }

    public static void removeKey(ConcurrentHashMap.KeySetView<Integer, Boolean> keySet, Integer key) {
        keySet.remove(key);
    }

    public static void addKey(ConcurrentHashMap.KeySetView<Integer, Boolean> keySet, Integer key) {
        keySet.add(key);
    }
}
