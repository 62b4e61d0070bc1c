/*
 * Plain mutable holder for one component's settings: an id, a group and sub-type pair, and
 * properties. There is no validation or defaulting, so any field may be null until it is set.
 */
package com.sk.bds.core.module.streaming.conf;

public class ComponentConf {
    private String componentId;
    private String group;
    private String subType;
    /**
     * Typed only as Object, so a reader must check or convert the value itself.
     */
    private Object properties;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }
}
