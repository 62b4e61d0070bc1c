/*
 * JPA entity for the streaming_branch table: one numbered branch of a workflow, with a
 * database-generated id, a required name and sequence, and the set of its components.
 */
package com.sk.bds.core.module.streaming.jpa.entity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "streaming_branch")
public class Branch {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "branch_id", nullable = false)
	private int branchId;

	@Column(name = "branch_name", length = 100, nullable = false)
	private String branchName;

	@Column(name = "branch_seq", nullable = false)
	private int branchSeq;

	/**
	 * Lazy owning side of the workflow_id foreign key. Workflow's branch set is only the mappedBy
	 * inverse, so setWorkflow must be called for the link to be stored; the column is non-null, so
	 * a branch cannot be saved without it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "workflow_id", nullable = false)
	private Workflow workflow;

	// a branch's components go with it
	@OneToMany(mappedBy = "branch", cascade = CascadeType.ALL)
	private Set<Component> component = new HashSet<>();

	/**
	 * Stays 0 until persist runs the IDENTITY insert and the generated key is written back.
	 */
	public int getBranchId() {
		return branchId;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public void setBranchSeq(int branchSeq) {
		this.branchSeq = branchSeq;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

}
