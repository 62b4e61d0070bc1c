/*
 * JPA entity for the streaming_component table. It ties each component to both its branch and its
 * workflow through two separate lazy foreign keys. Category and type are required text, and
 * properties is optional text.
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
@Table(name = "streaming_component")
public class Component {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "component_id", nullable = false)
	private int componentId;

	@Column(name = "component_name", length = 100, nullable = false)
	private String componentName;

	@Column(name = "category", length = 50, nullable = false)
	private String category;

	@Column(name = "component_type", length = 50, nullable = false)
	private String componentType;

	@Column(name = "component_seq", nullable = false)
	private int componentSeq;

	/**
	 * Nullable text column declared with length 5000, so the schema caps the stored properties at
	 * that many characters.
	 */
	@Column(name = "properties", length = 5000)
	private String properties;

	/**
	 * Owning side of branch_id. Branch.component is the mappedBy inverse, so only this field
	 * decides which branch row is stored.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "branch_id", nullable = false)
	private Branch branch;

	/**
	 * Owning side of workflow_id, kept apart from the branch link. setBranch does not fill it, and
	 * both columns are non-null, so both setBranch and setWorkflow are needed before persisting.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "workflow_id", nullable = false)
	private Workflow workflow;

	public int getComponentId() {
		return componentId;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public void setComponentSeq(int componentSeq) {
		this.componentSeq = componentSeq;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

}
