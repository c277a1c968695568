// Stand-in for com.mojang.authlib.properties.PropertyMap: plain, written from Arcana Hub's callers alone.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small multimap from property name to its properties. */
public class PropertyMap {
    private final Map<String, List<Property>> entries = new LinkedHashMap<>();

    /** The properties under a name: empty, never null. */
    public Collection<Property> get(String name) { return List.copyOf(entries.getOrDefault(name, List.of())); }

    public boolean containsKey(String name) { return entries.containsKey(name); }

    /**
     * Equal properties under one name are all kept and put always returns true here, unlike
     * authlib's PropertyMap, whose set-backed multimap ignores an exact duplicate and returns
     * false.
     */
    public boolean put(String name, Property property) {
        return entries.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public boolean putAll(String name, Iterable<? extends Property> properties) {
        boolean changed = false;
        for (Property property : properties) changed |= put(name, property);
        return changed;
    }

    public Collection<Property> removeAll(String name) {
        List<Property> removed = entries.remove(name);
        return removed == null ? List.of() : removed;
    }

    public Collection<Property> values() { return entries.values().stream().flatMap(List::stream).toList(); }
    public boolean isEmpty() { return entries.isEmpty(); }
    public int size() { return values().size(); }

    @Override public String toString() { return entries.toString(); }
}
