/*
 * Plain mutable holder for one meta table's settings: an id, a type, a table name and properties.
 * There is no validation or defaulting, so any field may be null until it is set.
 */
package com.sk.bds.core.module.streaming.conf;

public class MetaTableConf {
    private String metaId;
    private String metaType;
    private String metaTable;
    /**
     * Typed only as Object, so a reader must check or convert the value itself.
     */
    private Object properties;

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getMetaTable() {
        return metaTable;
    }

    public void setMetaTable(String metaTable) {
        this.metaTable = metaTable;
    }

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }
}
