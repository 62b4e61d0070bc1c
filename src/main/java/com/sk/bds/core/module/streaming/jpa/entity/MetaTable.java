/*
 * A JPA entity for one row of the streaming_meta table. It has a database-generated integer key,
 * three required bounded text columns and an optional properties text of up to 5000 characters. It
 * also holds a required link to its owning Workflow, stored in the workflow_id foreign key and
 * loaded lazily.
 */
package com.sk.bds.core.module.streaming.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "streaming_meta")
public class MetaTable {

	/**
	 * The database assigns this key on insert through an identity column, so a new instance holds
	 * the int default 0 until it is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "meta_id", nullable = false)
	private int metaId;

	@Column(name = "meta_type", length = 20, nullable = false)
	private String metaType;

	@Column(name = "meta_name", length = 100, nullable = false)
	private String metaName;

	@Column(name = "meta_table", length = 50, nullable = false)
	private String metaTable;

	/**
	 * This is the only nullable column, and it is capped at 5000 characters, so longer property
	 * text must be shortened or split before saving.
	 */
	@Column(name = "properties", length = 5000)
	private String properties;

	/**
	 * With a lazy fetch, getWorkflow can return a proxy whose fields load only on first access,
	 * and that access needs an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "workflow_id", nullable = false)
	private Workflow workflow;

	public int getMetaId() {
		return metaId;
	}

	public void setMetaId(int metaId) {
		this.metaId = metaId;
	}

	public String getMetaType() {
		return metaType;
	}

	public void setMetaType(String metaType) {
		this.metaType = metaType;
	}

	public String getMetaName() {
		return metaName;
	}

	public void setMetaName(String metaName) {
		this.metaName = metaName;
	}

	public String getMetaTable() {
		return metaTable;
	}

	public void setMetaTable(String metaTable) {
		this.metaTable = metaTable;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

}
