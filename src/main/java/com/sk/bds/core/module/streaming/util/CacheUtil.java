/*
 * Looks up per-client settings stored as JSON text in the Hazelcast map "dpCoreCache", keyed by
 * client id, and uses them to resolve host names to addresses. Every failure makes getCacheConfig
 * return null, and getHostIp then falls back to the host name it was given.
 */
package com.sk.bds.core.module.streaming.util;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class CacheUtil {
    private static final HazelcastInstance hz;

    static {
        try {
            // Uses the first Hazelcast instance already running in this JVM; if none exists, get()
            // throws and the class fails to load with ExceptionInInitializerError.
            hz = Hazelcast.getAllHazelcastInstances()
                    .stream()
                    .findFirst()
                    .get();
        } catch (Throwable ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static JsonObject getCacheConfig(String clientId) {
        try {
            if(clientId == null) {
                return null;
            }
            Map<String, String> cacheMap = hz.getMap("dpCoreCache");
            if(!cacheMap.containsKey(clientId)) {
                return null;
            }

            JsonObject config = new JsonObject(cacheMap.get(clientId));
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getHostIp(String clientId, String hostName) {
        JsonObject cacheConfig = getCacheConfig(clientId);

        try {
            if(cacheConfig == null) {
                return hostName;
            }

            String hosts = cacheConfig.getString("hosts");
            if(hosts == null) {
                return hostName;
            }

            // The hosts field holds JSON text of its own, mapping host names to addresses; an
            // unknown name or unparsable text returns hostName unchanged.
            JsonObject hostMap = new JsonObject(hosts);

            String hostIp = hostMap.getString(hostName);
            if(hostIp == null) {
                return hostName;
            }

            return hostIp;
        } catch (Exception e) {
            return hostName;
        }
    }
}
