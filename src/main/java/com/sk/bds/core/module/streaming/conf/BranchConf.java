/*
 * Holds one branch of a workflow configuration: an id, which is "default" until it is set, and an
 * ordered list of component configurations that addComponent appends to one at a time.
 */
package com.sk.bds.core.module.streaming.conf;

import java.util.ArrayList;
import java.util.List;

public class BranchConf {
    private String branchId;
    private List<ComponentConf> components = new ArrayList<>();

    public BranchConf() {
        this.branchId = "default";
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    /**
     * Returns the backing list itself, so any change a caller makes through it also changes this
     * branch.
     */
    public List<ComponentConf> getComponents() {
        return components;
    }

    public void addComponent(ComponentConf component) {
        this.components.add(component);
    }

}
