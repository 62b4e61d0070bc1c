/*
 * JPA entity for the streaming_job table, recording one run of a workflow: its session, state,
 * start and end times, and the host and container details used to reach it. It owns the
 * workflow_id foreign key. Workflow's job set cascades only removal, so jobs are saved on their
 * own but are deleted together with their workflow.
 */
package com.sk.bds.core.module.streaming.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "streaming_job")
public class Job {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "job_id", nullable = false)
	private int jobId;

	/**
	 * Required primitive column, so a job built without setSessionId is stored with 0, as the rows
	 * created by StreamingTestSupport.job are.
	 */
	@Column(name = "session_id", nullable = false)
	private int sessionId;

	@Column(name = "client_id", length = 100)
	private String clientId;

	/**
	 * Free text up to 20 characters. The tests read and write values such as starting, running,
	 * killed and dead.
	 */
	@Column(name = "state", length = 20, nullable = false)
	private String state;

	/**
	 * TIMESTAMP keeps both date and time. The column is required, so it must be set before
	 * persisting.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_dt", nullable = false)
	private Date startDt;

	/**
	 * Nullable, so a job may be stored with no end time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_dt")
	private Date endDt;

	@Column(name = "app_id", length = 100)
	private String appId;

	/**
	 * driverHost and containerId are what JobTest rewrites to point log retrieval at an address
	 * and container that cannot answer, expecting an error.
	 */
	@Column(name = "driver_host", length = 100)
	private String driverHost;

	@Column(name = "container_id", length = 100)
	private String containerId;

	@Column(name = "user_name", length = 100)
	private String userName;

	/**
	 * Lazy owning side of the non-null workflow_id, so setWorkflow must be given a workflow before
	 * the row can be inserted.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "workflow_id", nullable = false)
	private Workflow workflow;

	public int getJobId() {
		return jobId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getStartDt() {
		return startDt;
	}

	public void setStartDt(Date startDt) {
		this.startDt = startDt;
	}

	public Date getEndDt() {
		return endDt;
	}

	public void setEndDt(Date endDt) {
		this.endDt = endDt;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDriverHost() {
		return driverHost;
	}

	public void setDriverHost(String driverHost) {
		this.driverHost = driverHost;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

}
