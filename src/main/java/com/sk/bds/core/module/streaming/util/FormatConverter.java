/*
 * Splits a comma-separated scope string into a JsonArray without trimming, so "a, b" gives "a" and
 * " b"; null gives an empty array, while "" gives one empty element.
 */
package com.sk.bds.core.module.streaming.util;

import io.vertx.core.json.JsonArray;

public class FormatConverter {
    /**
     * DataPlateform 공통 문자열을 JsonArray Formatting으로 변경
     *
     */
    public static JsonArray toScopeArray(String scopes) {
        if (scopes == null) {
            return new JsonArray();
        }

        JsonArray scopeArray = new JsonArray();
        for (String scope : scopes.split(",")) {
            scopeArray.add(scope);
        }

        return scopeArray;
    }
}
