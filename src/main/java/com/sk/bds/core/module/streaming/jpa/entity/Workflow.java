/*
 * JPA entity for the streaming_workflow table and the root that owns everything else. Branches,
 * components and meta tables hang off it through cascade-all, orphan-removing collections, so
 * persisting or deleting a workflow carries them along. Taking a child out of those sets deletes
 * its row at flush. Jobs cascade only on removal, so deleting a workflow deletes its jobs, while
 * jobs themselves are persisted separately.
 */
package com.sk.bds.core.module.streaming.jpa.entity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "streaming_workflow")
public class Workflow {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "workflow_id", nullable = false)
	private int workflowId;

	@Column(name = "workflow_name", length = 100, nullable = false)
	private String workflowName;

	@Column(name = "batch_duration", nullable = false)
	private int batchDuration;

	@Column(name = "driver_memory", length = 20)
	private String driverMemory;

	/**
	 * Nullable column but a primitive field, so an unset value is written as 0 rather than NULL;
	 * executorCores and executorNumbers behave the same way.
	 */
	@Column(name = "driver_cores")
	private int driverCores;

	@Column(name = "executor_memory", length = 20)
	private String executorMemory;

	@Column(name = "executor_cores")
	private int executorCores;

	@Column(name = "executor_numbers")
	private int executorNumbers;

	@Column(name = "queue", length = 100)
	private String queue;

	@Column(name = "thrift_port", nullable = false)
	private int thriftPort;

	@Column(name = "client_id", length = 100)
	private String clientId;

	/**
	 * All four collections are the mappedBy inverse side, so adding a child here alone does not
	 * set its foreign key; the child's own setWorkflow must also be called.
	 */
	@OneToMany(mappedBy = "workflow", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<Branch> branch = new HashSet<>();

	@OneToMany(mappedBy = "workflow", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<Component> component = new HashSet<>();

	@OneToMany(mappedBy = "workflow", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<MetaTable> metaTable = new HashSet<>();

	/**
	 * REMOVE only, with no orphan removal, so dropping a job from this set leaves its row in
	 * place.
	 */
	@OneToMany(mappedBy = "workflow", cascade = CascadeType.REMOVE)
	private Set<Job> job = new HashSet<>();

	public int getWorkflowId() {
		return workflowId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public int getBatchDuration() {
		return batchDuration;
	}

	public void setBatchDuration(int batchDuration) {
		this.batchDuration = batchDuration;
	}

	public String getDriverMemory() {
		return driverMemory;
	}

	public void setDriverMemory(String driverMemory) {
		this.driverMemory = driverMemory;
	}

	public int getDriverCores() {
		return driverCores;
	}

	public void setDriverCores(int driverCores) {
		this.driverCores = driverCores;
	}

	public String getExecutorMemory() {
		return executorMemory;
	}

	public void setExecutorMemory(String executorMemory) {
		this.executorMemory = executorMemory;
	}

	public int getExecutorCores() {
		return executorCores;
	}

	public void setExecutorCores(int executorCores) {
		this.executorCores = executorCores;
	}

	public int getExecutorNumbers() {
		return executorNumbers;
	}

	public void setExecutorNumbers(int executorNumbers) {
		this.executorNumbers = executorNumbers;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public int getThriftPort() {
		return thriftPort;
	}

	public void setThriftPort(int thriftPort) {
		this.thriftPort = thriftPort;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Returns the live managed set, not a copy, so changes made through it are cascaded.
	 */
	public Set<Branch> getBranch() {
		return branch;
	}

	/**
	 * For a managed workflow, the removed branch is deleted at flush by orphan removal, and
	 * Branch's cascade then removes its components. Branch does not override equals, so the
	 * argument must be the same instance held in the set.
	 */
	public void removeBranch(Branch branch) {
		this.branch.remove(branch);
	}

	public Set<Component> getComponent() {
		return component;
	}

	/**
	 * Component does not override equals either, so only the identical instance is removed, and
	 * its row is deleted at flush.
	 */
	public void removeComponent(Component component) {
		this.component.remove(component);
	}

	public Set<MetaTable> getMetaTable() {
		return metaTable;
	}

	public void removeMetaTable(MetaTable metaTable) {
		this.metaTable.remove(metaTable);
	}

}
