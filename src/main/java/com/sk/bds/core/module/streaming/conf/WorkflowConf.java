/*
 * Mutable holder for one workflow's settings: an id, a monitoring flag that starts as false, an
 * interval, a Thrift server port, and ordered lists of branches and meta tables that are appended
 * one at a time. The interval and the port stay 0, and flowId stays null, until their setters are
 * called.
 */
package com.sk.bds.core.module.streaming.conf;

import java.util.ArrayList;
import java.util.List;

public class WorkflowConf {
    private String flowId;
    private boolean monitoring;
    private int interval;
    private int thriftServerPort;
    private List<BranchConf> branches = new ArrayList<>();
    private List<MetaTableConf> metaTables = new ArrayList<>();

    public WorkflowConf(){
        this.monitoring = false;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public boolean getMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getThriftServerPort() {
        return thriftServerPort;
    }

    public void setThriftServerPort(int thriftServerPort) {
        this.thriftServerPort = thriftServerPort;
    }

    /**
     * Returns the backing list rather than a copy, so adding through this list has the same effect
     * as calling addBranch.
     */
    public List<BranchConf> getBranches() {
        return branches;
    }

    public void addBranch(BranchConf branch) {
        this.branches.add(branch);
    }

    /**
     * Returns the backing list as well, so a caller's changes alter this configuration's meta
     * tables directly.
     */
    public List<MetaTableConf> getMetaTables() {
        return metaTables;
    }
    public void addMetaTable(MetaTableConf metaTable) {
        this.metaTables.add(metaTable);
    }
}
