// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): layer filters that evaluate
// against a feature's properties.
package com.mapbox.mapboxsdk.style.layers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class Filter {

    public interface Statement {
        boolean matches(JsonObject properties);
    }

    public static Statement all(final Statement... statements) {
        return properties -> {
            for (Statement statement : statements) {
                if (!statement.matches(properties)) {
                    return false;
                }
            }
            return true;
        };
    }

    // Present and equal: numbers numerically, strings exactly, booleans.
    public static Statement eq(final String key, final Object value) {
        return properties -> {
            JsonPrimitive actual = primitive(properties, key);
            if (actual == null) {
                return false;
            } else if ((value instanceof Boolean) && actual.isBoolean()) {
                return actual.getAsBoolean() == (Boolean) value;
            }
            Integer order = compare(actual, value);
            return (order != null) && (order == 0);
        };
    }

    // Not eq, so a missing key passes.
    public static Statement neq(final String key, final Object value) {
        final Statement equal = eq(key, value);
        return properties -> !equal.matches(properties);
    }

    // Both numbers (numerically) or both strings (lexicographically); otherwise false.
    public static Statement gte(final String key, final Object value) {
        return properties -> {
            Integer order = compare(primitive(properties, key), value);
            return (order != null) && (order >= 0);
        };
    }

    public static Statement lt(final String key, final Object value) {
        return properties -> {
            Integer order = compare(primitive(properties, key), value);
            return (order != null) && (order < 0);
        };
    }

    private static JsonPrimitive primitive(JsonObject properties, String key) {
        JsonElement element = (properties == null) ? null : properties.get(key);
        return ((element != null) && element.isJsonPrimitive()) ? element.getAsJsonPrimitive() : null;
    }

    // Sign of actual minus value for two numbers or two strings, null when they cannot be compared.
    private static Integer compare(JsonPrimitive actual, Object value) {
        if (actual == null) {
            return null;
        } else if ((value instanceof Number) && actual.isNumber()) {
            double a = actual.getAsDouble();
            double b = ((Number) value).doubleValue();
            return (a < b) ? -1 : ((a == b) ? 0 : 1);
        } else if ((value instanceof String) && actual.isString()) {
            return Integer.signum(actual.getAsString().compareTo((String) value));
        }
        return null;
    }
}
