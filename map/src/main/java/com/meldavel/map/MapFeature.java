/*
 * Pairs one geometry with a read-only, insertion-ordered snapshot of its row's attributes; a null
 * attribute map becomes empty.
 */
package com.meldavel.map;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

final class MapFeature {
    final Geometry geometry;
    final Map<String, Object> attributes;

    MapFeature(Geometry geometry, Map<String, Object> attributes) {
        this.geometry = geometry;
        this.attributes = attributes == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    Object attr(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        // An exact key match wins. Otherwise the first key in column order that matches ignoring
        // case is used, and an absent name returns null.
        if (attributes.containsKey(fieldName)) {
            return attributes.get(fieldName);
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(fieldName)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
