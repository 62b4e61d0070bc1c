package com.sk.bds.core.module.streaming.service.impl;

import com.sk.bds.core.module.streaming.conf.BranchConf;
import com.sk.bds.core.module.streaming.conf.ComponentConf;
import com.sk.bds.core.module.streaming.conf.MetaTableConf;
import com.sk.bds.core.module.streaming.conf.WorkflowConf;
import com.sk.bds.core.module.streaming.jpa.entity.Branch;
import com.sk.bds.core.module.streaming.jpa.entity.Component;
import com.sk.bds.core.module.streaming.jpa.entity.Job;
import com.sk.bds.core.module.streaming.jpa.entity.MetaTable;
import com.sk.bds.core.module.streaming.jpa.entity.Workflow;
import com.sk.bds.core.module.streaming.jpa.utility.HibernateUtil;
import com.sk.bds.core.module.streaming.service.StreamingService;
import com.sk.bds.core.module.streaming.util.CacheUtil;
import com.sk.bds.core.module.streaming.util.StreamingHttpStatus;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.ResultSet;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.sql.SQLConnection;
import io.vertx.serviceproxy.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.drools.verifier.Verifier;
import org.drools.verifier.VerifierError;
import org.drools.verifier.builder.VerifierBuilder;
import org.drools.verifier.builder.VerifierBuilderFactory;
import org.drools.verifier.data.VerifierReport;
import org.drools.verifier.report.components.Severity;
import org.drools.verifier.report.components.VerifierMessageBase;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.kie.api.io.ResourceType;
import org.kie.internal.io.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; the fields below are shared by every worker task, and worker tasks
 * can run at the same time.
 */
public class StreamingServiceImpl implements StreamingService{
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Config of the context that created the service; it supplies the fallback Livy, HDFS, node
	 * manager and job history addresses whenever CacheUtil has no config for a client, plus Spark
	 * settings and the application jar path and class.
	 */
	private JsonObject moduleConfig;

	private Vertx vertx;
	/**
	 * Runs every blocking service body, including the Hibernate sessions, the HDFS access and the
	 * rule verification, so none of them block the event loop.
	 */
	private WorkerExecutor workerExecutor;
	private HttpClient httpClient;
	/**
	 * Maps a job id to its Vert.x JDBC client; executeQuery creates entries lazily, and an entry
	 * is closed and removed when getting a connection fails or when updateJobStateKilled runs for
	 * that job.
	 */
	private Map<Integer, SQLClient> poolMap;

	public StreamingServiceImpl(Vertx vertx) {
		this.vertx = vertx;
		moduleConfig = vertx.getOrCreateContext().config();

		// default workerpool size is 20
		this.workerExecutor = vertx.createSharedWorkerExecutor("streaming-worker-pool", Integer.parseInt(moduleConfig.getString("worker.thread.pool", "20")));
		this.httpClient = vertx.createHttpClient();
		this.poolMap =  new ConcurrentHashMap<>();
		// Obtains the session factory once here, before any request handler opens a session from
		// it.
		HibernateUtil.getSessionFactory();
	}

	@Override
	public void getWorkflowList(String clientId, JsonArray scope, Handler<AsyncResult<JsonArray>> resultHandler) {
		// The ordered flag is false, so blocking tasks from this service may run in parallel on
		// the pool; the completion handler is null, so callers only ever see resultHandler.
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getWorkflowList()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				String sql = "SELECT w FROM Workflow w";
				boolean bindClientId = false;
				// Admins list every workflow; other callers see only workflows owned by their
				// client id, and a caller without a client id sees only workflows with no owner.
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						sql += " WHERE w.clientId = :clientId";
						bindClientId = true;
					} else {
						sql += " WHERE w.clientId  is null";
					}
				}
				// The client id is bound as a named parameter rather than concatenated, and only
				// when the WHERE clause that names it was added.
				Query query = session.createQuery(sql);
				if (bindClientId) {
					query.setParameter("clientId", clientId);
				}
				List<Workflow> workflows = query.getResultList();

				JsonArray result = new JsonArray();
				for (Workflow wf : workflows) {
					JsonObject wfInfo = new JsonObject();
					// The workflow id is sent as a string, matching the flowId that loadConfig
					// writes for the same workflow.
					wfInfo.put("flowId", wf.getWorkflowId() + "");
					wfInfo.put("monitoring", true);
					wfInfo.put("interval", wf.getBatchDuration());
					wfInfo.put("thriftServerPort", wf.getThriftPort());
					wfInfo.put("driverMemory", wf.getDriverMemory());
					wfInfo.put("executorMemory", wf.getExecutorMemory());
					wfInfo.put("executorCores", wf.getExecutorCores());
					wfInfo.put("driverCores", wf.getDriverCores());
					wfInfo.put("numExecutors", wf.getExecutorNumbers());
					wfInfo.put("queue", wf.getQueue());
					wfInfo.put("name", wf.getWorkflowName());
					result.add(wfInfo);
				}
				// The session is closed before the handler runs, so every value copied into the
				// result must already be loaded.
				session.close();

				resultHandler.handle(Future.succeededFuture(result));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				// Any exception, including a query failure, is reported as the generic server
				// error carrying the exception message.
				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			// Ends the blocking task whatever the outcome; early-return paths call complete
			// themselves before returning.
			future.complete();
		}, false, null);

	}

	@Override
	public void getWorkflow(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getWorkflow()");
			Session session = null;
			try{
				session = HibernateUtil.getSessionFactory().openSession();

				// find returns null for an unknown id instead of throwing, which leads to the
				// not-found reply.
				Workflow wf = session.find(Workflow.class, workflowId);
				if (wf == null) {
					session.close();
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				// Ownership rule shared by the single-workflow and job methods: with scope
				// core:admin any record is allowed; otherwise a caller with client id "c1" may
				// only touch records whose owner is exactly "c1", and a caller with no client id
				// may only touch records with a null owner.
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Closed before loadConfig, which opens and closes its own session.
				session.close();
				// Passing true adds the Spark resource settings, queue and name to the definition,
				// so the reply has the same field names the create and update calls accept.
				JsonObject wfConf = loadConfig(workflowId, true);
				// loadConfig returns null on any exception, so this reports not-found even when
				// the workflow row exists but a branch lookup fails.
				if (wfConf == null) {
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				resultHandler.handle(Future.succeededFuture(wfConf));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void createWorkflow(String clientId, JsonArray scope, JsonObject reqBody, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: createWorkflow()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();
				// One transaction covers the workflow, its branches, components and meta tables,
				// so an exception before the commit leaves nothing stored.
				session.getTransaction().begin();

				Workflow wf = new Workflow();
				// Every request field has a default, so an empty body still yields a workflow:
				// name "workflow", interval 1000, 1G and 2 cores for driver and executors, 3
				// executors, queue "default".
				wf.setWorkflowName(reqBody.getString("name", "workflow"));
				wf.setBatchDuration(reqBody.getInteger("interval", 1000));
				wf.setDriverMemory(reqBody.getString("driverMemory", "1G"));
				wf.setDriverCores(reqBody.getInteger("driverCores", 2));
				wf.setExecutorMemory(reqBody.getString("executorMemory", "1G"));
				wf.setExecutorCores(reqBody.getInteger("executorCores", 2));
				wf.setExecutorNumbers(reqBody.getInteger("numExecutors", 3));
				wf.setQueue(reqBody.getString("queue", "default"));
				wf.setClientId(clientId);

				// Loads the thrift ports of all workflows, regardless of owner, so each new
				// workflow gets a port no other workflow uses.
				String thriftPortSql = "SELECT w.thriftPort FROM Workflow w";
				List<Integer> portList = session.createQuery(thriftPortSql).getResultList();
				int thriftPort = reqBody.getInteger("thriftServerPort", 22000);
				boolean portDuplicate = false;

				// Raises the requested port until it matches no stored one. For example, with
				// ports 22000 and 22001 taken and no port requested, 22000 is taken, so 22001 is
				// tried, which is also taken, and the workflow gets 22002.
				while (true) {
					for (int port : portList) {
						if (port == thriftPort) {
							portDuplicate = true;
						}
					}

					if (portDuplicate) {
						thriftPort++;
						logger.warn("Thrift port is duplicated. Changed to " + thriftPort);
						portDuplicate = false;
						continue;
					}
					break;
				}
				wf.setThriftPort(thriftPort);
				// Persisted before branches and components so they can reference it; the rule id
				// below is read from the workflow after this call.
				session.persist(wf);


				int branchSeq = 0;
				JsonArray branches = reqBody.getJsonArray("branches");
				// Tracks the current table name of each branch by its position in the request; a
				// branch index outside this array in targetBranches or sourceBranches throws, and
				// that is caught as a server error.
				String[] tableNames = new String[branches.size()];
				for (int i=0; i<branches.size(); i++) {
					JsonObject branch = branches.getJsonObject(i);

					Branch br = new Branch();
					// Branch names and sequence numbers come from request order, and later steps
					// resolve branch references by this sequence number.
					br.setBranchName("branch_" + branchSeq);
					br.setBranchSeq(branchSeq);
					br.setWorkflow(wf);
					session.persist(br);

					int componentSeq = 0;
					JsonArray components = branch.getJsonArray("components");
					for (int j=0; j<components.size(); j++) {
						JsonObject component = components.getJsonObject(j);

						Component cp = new Component();
						// A component without a name is called component_<position in its branch>,
						// such as component_0 for the first.
						cp.setComponentName(component.getString("componentName", "component_" + componentSeq));
						cp.setCategory(component.getString("group"));
						cp.setComponentType(component.getString("subType"));

						JsonObject prop = new JsonObject();
						if (component.containsKey("properties")) {
							prop = component.getJsonObject("properties");
						}
						// Comparing the upper-cased group calls getCategory, so a component
						// without a group throws; likewise the subType check below needs a
						// subType.
						if (cp.getCategory().toUpperCase().equals("FORK")) {
							if (prop.containsKey("targetBranches")) {
								JsonArray targetBranches = prop.getJsonArray("targetBranches");
								List<Integer> targetList = targetBranches.getList();
								// A fork passes its branch's current table name to each target
								// branch. For example, if branch 0 has set tableName "t1" and its
								// fork lists targetBranches [1, 2], then tableNames[1] and
								// tableNames[2] become "t1" before those branches are processed.
								for (int targetNum : targetList) {
									tableNames[targetNum] = tableNames[branchSeq];
								}
							}
						}
						// Only EVENT components without a ruleFilePath get a rule file written and
						// a ruleFilePath added; a given ruleFilePath is kept as sent.
						if (cp.getComponentType().toUpperCase().equals("EVENT")) {
							if (!prop.containsKey("ruleFilePath")) {
								String tableName = null;
								if (prop.containsKey("sourceBranches")) {
									JsonArray sourceBranches = prop.getJsonArray("sourceBranches");
									// Only the first source branch counts; the cast expects the
									// entry to be a JSON number.
									int branchNum = (int) sourceBranches.getList().get(0);
									tableName = tableNames[branchNum];
								}
								// Without a source branch, or when that branch has no table yet,
								// the rule uses this branch's own table name, which may still be
								// null.
								if (tableName == null) {
									tableName = tableNames[branchSeq];
								}
								String ruleScript;
								if (prop.containsKey("ruleScript")) {
									ruleScript = prop.getString("ruleScript");
								} else {
									// Without a ruleScript the default template is filled in with
									// the table name; a null table name makes the replace in
									// createRuleScript throw NullPointerException, which ends here
									// as a server error.
									ruleScript = createRuleScript(tableName);
								}
								// The rule file is named after the workflow, so every EVENT
								// component of one workflow shares a single file.
								String ruleId = wf.getWorkflowId() + "";
								// With isCreate true an existing file is kept and reported as
								// success, so a second EVENT component of the same workflow does
								// not overwrite the first one's rules.
								JsonObject writeRes = writeRuleFile(wf.getClientId(), ruleId, ruleScript, true);
								// On failure the session closes without a commit, so nothing
								// persisted so far is stored; a status of 400 from writeRuleFile
								// means the script was null.
								if (writeRes.getInteger("statusCode") != 200) {
									session.close();
									if (writeRes.getInteger("statusCode") == 400) {
										replyHTTPMessage(StreamingHttpStatus.RULE_INFO_NOT_EXSIST, resultHandler);
									} else {
										String errorMessage = writeRes.getString("message");
										StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
										errorResponse.putExceptionMessage(errorMessage);
										replyHTTPMessage(errorResponse, resultHandler);
									}
									future.complete();
									return;
								}

								// The HDFS address in the stored path is the one writeRuleFile
								// used for the same client: the client's cache config host and
								// port (port 8020 by default), or else streaming.hdfs.internal.
								JsonObject cacheConf = CacheUtil.getCacheConfig(wf.getClientId());
								String hdfsHost;
								if (cacheConf == null) {
									hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
								} else {
									hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
								}
								prop.put("ruleFilePath", "hdfs://" + hdfsHost + "/tmp/event_" + ruleId + ".drl");
							}
						}

						// update table name
						if (prop.containsKey("tableName")) {
							// Applied after this component's own fork and event handling, so a
							// component sees the table name set by earlier components of its
							// branch, not its own.
							tableNames[branchSeq] = prop.getString("tableName");
						}

						// Component sequence numbers count from 0 within each branch, and
						// loadConfig orders components by them.
						cp.setComponentSeq(componentSeq++);
						cp.setProperties(prop.encode());
						cp.setBranch(br);
						cp.setWorkflow(wf);
						session.persist(cp);
					}

					branchSeq++;
				}

				// Meta tables are optional; when present, each entry needs a properties object,
				// since calling encode on a missing one throws and aborts the whole create.
				if (reqBody.containsKey("metaTables")) {
					JsonArray metaTables = reqBody.getJsonArray("metaTables");
					for (int i = 0; i<metaTables.size(); i++) {
						JsonObject metaTable = metaTables.getJsonObject(i);
						MetaTable meta = new MetaTable();
						meta.setMetaName(metaTable.getString("metaName", ""));
						meta.setMetaType(metaTable.getString("metaType", ""));
						meta.setMetaTable(metaTable.getString("metaTable"));
						meta.setProperties(metaTable.getJsonObject("properties").encode());
						meta.setWorkflow(wf);
						session.persist(meta);
					}
				}

				// The commit comes before the reply, so the returned workflowId is stored.
				session.getTransaction().commit();
				session.close();
				logger.info("Workflow Entity is saved.");

				JsonObject result = new JsonObject();
				result.put("statusCode", 200);
				result.put("workflowId", wf.getWorkflowId());
				resultHandler.handle(Future.succeededFuture(result));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void updateWorkflow(String clientId, JsonArray scope, JsonObject reqBody, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: updateWorkflow()");
			// The request body must carry workflowId as an integer.
			int workflowId = reqBody.getInteger("workflowId");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();
				session.getTransaction().begin();

				Workflow wf = session.find(Workflow.class, workflowId);
				if (wf == null) {
					session.close();
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Each field absent from the body keeps its stored value.
				wf.setWorkflowName(reqBody.getString("name", wf.getWorkflowName()));
				wf.setBatchDuration(reqBody.getInteger("interval", wf.getBatchDuration()));
				wf.setDriverMemory(reqBody.getString("driverMemory", wf.getDriverMemory()));
				wf.setDriverCores(reqBody.getInteger("driverCores", wf.getDriverCores()));
				wf.setExecutorMemory(reqBody.getString("executorMemory", wf.getExecutorMemory()));
				wf.setExecutorCores(reqBody.getInteger("executorCores", wf.getExecutorCores()));
				wf.setExecutorNumbers(reqBody.getInteger("numExecutors", wf.getExecutorNumbers()));
				// Unlike createWorkflow, a supplied thriftServerPort is stored without comparing
				// it with other workflows' ports.
				wf.setThriftPort(reqBody.getInteger("thriftServerPort", wf.getThriftPort()));
				wf.setQueue(reqBody.getString("queue", wf.getQueue()));
				// Admins keep the stored owner; other callers have passed the ownership check, so
				// writing their client id leaves the owner as it was.
				wf.setClientId(scope.contains("core:admin") ? wf.getClientId() : clientId);

				session.persist(wf);

				// Sending branches replaces the whole component and branch layout; without the key
				// the stored layout stays untouched.
				if (reqBody.containsKey("branches")) {
					// delete all component of workflow
					Set<Component> deleteCpSet = new HashSet<>();
					Set<Component> cpSet = wf.getComponent();
					for (Component cp : cpSet) {
						int cpId = cp.getComponentId();
						Component c = session.find(Component.class, cpId);
						deleteCpSet.add(c);
					}
					deleteCpSet.forEach(cp -> {
						logger.info("[update] Component (ID: " + cp.getComponentId() + ") is deleted");
						wf.removeComponent(cp);
					});

					// delete all branch of workflow
					Set<Branch> deleteBrSet = new HashSet<>();
					Set<Branch> brSet = wf.getBranch();
					for (Branch br : brSet) {
						int brId = br.getBranchId();
						Branch b = session.find(Branch.class, brId);
						deleteBrSet.add(b);
					}
					deleteBrSet.forEach(br -> {
						logger.info("[update] Branch (ID: " + br.getBranchId() + ") is deleted");
						wf.removeBranch(br);
					});

					// Rebuilds branches and components exactly as createWorkflow does, including
					// fork table name propagation and the EVENT rule handling, so the same request
					// shape is accepted.
					int branchSeq = 0;
					JsonArray branches = reqBody.getJsonArray("branches");
					String[] tableNames = new String[branches.size()];
					for (int i=0; i<branches.size(); i++) {
						JsonObject branch = branches.getJsonObject(i);

						Branch br = new Branch();
						br.setBranchName("branch_" + branchSeq);
						br.setBranchSeq(branchSeq);
						br.setWorkflow(wf);
						session.persist(br);

						int componentSeq = 0;
						JsonArray components = branch.getJsonArray("components");
						for (int j=0; j<components.size(); j++) {
							JsonObject component = components.getJsonObject(j);

							Component cp = new Component();
							cp.setComponentName(component.getString("componentName", "component_" + componentSeq));
							cp.setCategory(component.getString("group"));
							cp.setComponentType(component.getString("subType"));

							JsonObject prop = new JsonObject();
							if (component.containsKey("properties")) {
								prop = component.getJsonObject("properties");
							}
							if (cp.getCategory().toUpperCase().equals("FORK")) {
								if (prop.containsKey("targetBranches")) {
									JsonArray targetBranches = prop.getJsonArray("targetBranches");
									List<Integer> targetList = targetBranches.getList();
									for (int targetNum : targetList) {
										tableNames[targetNum] = tableNames[branchSeq];
									}
								}
							}
							if (cp.getComponentType().toUpperCase().equals("EVENT")) {
								if (!prop.containsKey("ruleFilePath")) {
									String tableName = null;
									if (prop.containsKey("sourceBranches")) {
										JsonArray sourceBranches = prop.getJsonArray("sourceBranches");
										int branchNum = (int) sourceBranches.getList().get(0);
										tableName = tableNames[branchNum];
									}
									if (tableName == null) {
										tableName = tableNames[branchSeq];
									}
									String ruleScript;
									if (prop.containsKey("ruleScript")) {
										ruleScript = prop.getString("ruleScript");
									} else {
										ruleScript = createRuleScript(tableName);
									}
									String ruleId = wf.getWorkflowId() + "";
									// The overwrite rule differs from create: an explicit
									// ruleScript overwrites the existing rule file, while a
									// generated template does not replace a file that is already
									// there.
									JsonObject writeRes = writeRuleFile(wf.getClientId(), ruleId, ruleScript, !prop.containsKey("ruleScript"));
									if (writeRes.getInteger("statusCode") != 200) {
										session.close();
										if (writeRes.getInteger("statusCode") == 400) {
											replyHTTPMessage(StreamingHttpStatus.RULE_INFO_NOT_EXSIST, resultHandler);
										} else {
											String errorMessage = writeRes.getString("message");
											StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
											errorResponse.putExceptionMessage(errorMessage);
											replyHTTPMessage(errorResponse, resultHandler);
										}
										future.complete();
										return;
									}

									JsonObject cacheConf = CacheUtil.getCacheConfig(wf.getClientId());
									String hdfsHost;
									if (cacheConf == null) {
										hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
									} else {
										hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
									}
									prop.put("ruleFilePath", "hdfs://" + hdfsHost + "/tmp/event_" + ruleId + ".drl");
								}
							}

							// update table name
							if (prop.containsKey("tableName")) {
								tableNames[branchSeq] = prop.getString("tableName");
							}

							cp.setComponentSeq(componentSeq++);
							cp.setProperties(prop.encode());
							cp.setBranch(br);
							cp.setWorkflow(wf);
							session.persist(cp);
						}

						branchSeq++;
					}
				}

				// Meta tables are replaced only when the key is present, and an empty array
				// removes them all.
				if (reqBody.containsKey("metaTables")) {
					JsonArray metaTables = reqBody.getJsonArray("metaTables");

					// delete existing metatables
					Set<MetaTable> deleteMetaSet = new HashSet<>();
					Set<MetaTable> metaSet = wf.getMetaTable();
					for (MetaTable meta : metaSet) {
						int metaId = meta.getMetaId();
						MetaTable m = session.find(MetaTable.class, metaId);
						deleteMetaSet.add(m);
					}
					deleteMetaSet.forEach(meta -> {
						logger.info("[update] Meta Table (ID: " + meta.getMetaId() + ") is deleted");
						wf.removeMetaTable(meta);
					});

					for (int i=0; i < metaTables.size(); i++) {
						JsonObject metaTable = metaTables.getJsonObject(i);
						MetaTable meta = new MetaTable();
						meta.setMetaName(metaTable.getString("metaName", ""));
						meta.setMetaType(metaTable.getString("metaType", ""));
						meta.setMetaTable(metaTable.getString("metaTable"));
						meta.setProperties(metaTable.getJsonObject("properties").encode());
						meta.setWorkflow(wf);
						session.persist(meta);
					}
				}

				// All removals and inserts above commit together, so a failure before this line
				// leaves the previous layout in place.
				session.getTransaction().commit();
				session.close();
				logger.info("Workflow Entity is updated.");

				JsonObject result = new JsonObject();
				result.put("statusCode", 200);
				result.put("workflowId", wf.getWorkflowId());
				resultHandler.handle(Future.succeededFuture(result));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void deleteWorkflow(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<JsonObject>> resultHandler) {
		logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: deleteWorkflow()");
		workerExecutor.executeBlocking(future -> {
			Session session = null;
			try{
				session = HibernateUtil.getSessionFactory().openSession();
				session.getTransaction().begin();

				// check job status
				String jobSql = "SELECT jobId FROM Job j WHERE j.state != 'dead' AND j.state != 'killed' AND j.workflow.workflowId = " + workflowId;
				int jobNum = session.createQuery(jobSql).getResultList().size();
				// The job check runs before the workflow lookup, so a workflow with live jobs is
				// refused even for a caller who does not own it.
				if (jobNum > 0) {
					session.close();
					String message = "Cannot delete streaming workflow. Job is still running.";
					logger.info(message);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_STILL_RUNNING_ERROR, resultHandler);
					future.complete();
					return;
				}

				Workflow wf = session.find(Workflow.class, workflowId);
				if (wf == null) {
					session.close();
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Removes the workflow in the open transaction; the entity object stays readable
				// after the commit, and the rule-file cleanup below needs its owner.
				session.remove(wf);
				session.getTransaction().commit();
				session.close();
				String message = "Streaming workflow is deleted.";
				logger.info(message);
				JsonObject result = replyHTTPMessage(StreamingHttpStatus.WORKFLOW_DELETED, resultHandler);

				// The rule file is deleted only after the database delete has committed, and the
				// outcome of the file delete does not change the reply.
				deleteRuleFile(wf.getClientId(), workflowId);
				resultHandler.handle(Future.succeededFuture(result));
			} catch (IllegalArgumentException e) {
				if (session != null) {
					session.close();
				}

				String errorMessage = "Cannot find streaming workflow.";
				logger.error(errorMessage);
				replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void updateComponent(String clientId, JsonArray scope, int componentId, JsonObject reqBody, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: updateComponent()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();
				session.getTransaction().begin();

				// Unlike the workflow methods, this one reaches the owner through the component's
				// workflow.
				Component cp = session.find(Component.class, componentId);
				if (cp == null) {
					session.close();
					String errorMessage = "Cannot find target component.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.COMPONENT_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}

				Workflow wf = cp.getWorkflow();
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Only keys already present in the stored properties are overwritten; new keys are
				// ignored. For example, stored {"a":1,"b":2} with body {"b":3,"c":4} becomes
				// {"a":1,"b":3}.
				JsonObject prop = new JsonObject(cp.getProperties());
				reqBody.forEach(element -> {
					if (prop.containsKey(element.getKey())) {
						prop.put(element.getKey(), element.getValue());
					}
				});
				cp.setProperties(prop.encode());

				// cp is managed by this session, so committing writes the changed properties
				// without an explicit persist.
				session.getTransaction().commit();
				session.close();
				logger.info("Component Entity updated.");

				JsonObject result = new JsonObject();
				result.put("statusCode", 200);
				result.put("componentId", componentId);
				resultHandler.handle(Future.succeededFuture(result));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void getJobList(String clientId, JsonArray scope, JsonObject conditions, Handler<AsyncResult<JsonArray>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getJobList()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				String jobQuery = "SELECT j FROM Job j";
				String condQuery = "";
				Map<String, Object> queryParams = new HashMap<>();
				// workflowId arrives as a string and is parsed, so a non-numeric value throws
				// NumberFormatException and yields the generic error.
				if (conditions.containsKey("workflowId")) {
					condQuery += "j.workflow.workflowId = :workflowId";
					queryParams.put("workflowId", Integer.valueOf(conditions.getString("workflowId")));
				}
				if (conditions.containsKey("state")) {
					if (condQuery.length() > 0) {
						condQuery += " AND ";
					}
					condQuery += "j.state = :state";
					queryParams.put("state", conditions.getString("state"));
				}
				// Each condition is joined with AND only when something precedes it. For example,
				// workflowId 3, state running and a non-admin caller give "WHERE
				// j.workflow.workflowId = :workflowId AND j.state = :state AND j.clientId =
				// :clientId".
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (condQuery.length() > 0) {
							condQuery += " AND ";
						}
						condQuery += "j.clientId = :clientId";
						queryParams.put("clientId", clientId);
					} else {
						if (condQuery.length() > 0) {
							condQuery += " AND ";
						}
						condQuery += "j.clientId is null";
					}
				}

				if (condQuery.length() > 0) {
					jobQuery += " WHERE " + condQuery;
				}

				Query query = session.createQuery(jobQuery);
				for (Map.Entry<String, Object> param : queryParams.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}
				List<Job> jobList = query.getResultList();
				// No matching jobs is a success with an empty array, not an error.
				if (jobList.size() == 0) {
					session.close();
					logger.warn("Not exist any streaming jobs.");
					resultHandler.handle(Future.succeededFuture(new JsonArray()));
					future.complete();
					return;
				}

				// One future per job; each is completed, never failed, with an error text in state
				// when a lookup goes wrong, so one bad job does not hide the others.
				List<Future> jobFutureList  = new ArrayList<>();
				for (Job job : jobList) {
					Future<JsonObject> jobFuture = Future.future();

					int sessionId = job.getSessionId();
					int jobId = job.getJobId();

					// Each job is checked against the Livy server of its own owner, so one list
					// can query several Livy hosts.
					JsonObject cacheConf = CacheUtil.getCacheConfig(job.getClientId());
					String livyHost;
					int livyPort;
					if (cacheConf == null) {
						livyHost = moduleConfig.getString("streaming.livy.host");
						livyPort = Integer.parseInt(moduleConfig.getString("streaming.livy.port"));
					} else {
						livyHost = cacheConf.getString("livyIP");
						livyPort = Integer.parseInt(cacheConf.getString("livyPort"));
					}

					JsonObject result = new JsonObject();
					result.put("statusCode", 200);
					result.put("jobId", job.getJobId());
					result.put("workflowId", job.getWorkflow().getWorkflowId());
					result.put("driverHost", job.getDriverHost());
					result.put("interval", job.getWorkflow().getBatchDuration());
					// Times are epoch milliseconds, and 0 means the job has no end time yet.
					result.put("startDt", job.getStartDt().getTime());
					if (job.getEndDt() != null) {
						result.put("endDt", job.getEndDt().getTime());
					} else {
						result.put("endDt", 0);
					}
					// Killed jobs are final, so they skip the Livy call and report their stored
					// data.
					if (job.getState().equals("killed")) {
						// not check
						result.put("state", "killed");
						jobFuture.complete(result);
					} else {
						logger.info("Request to livy server: " + livyHost + ":" + livyPort);

						// Asks Livy for the batch by its session id; a 200 reply refreshes the
						// stored state from the body.
						httpClient.get(livyPort, livyHost, "/batches/" + sessionId, resLivy -> {
							logger.info("Received response with status code " + resLivy.statusCode());
							if (resLivy.statusCode() == 200) {
								resLivy.bodyHandler(body -> {
									logger.info("Received response body: " + body.toString());
									JsonObject updateResult = updateJobState(job.getClientId(), jobId, body.toJsonObject());
									if (updateResult != null) {
										jobFuture.complete(updateResult);
									} else {
										result.put("state", "error: JPA connection error.");
										jobFuture.complete(result);
									}
								});
							} else {
								logger.warn("Cannot find session ID from Livy.");
								JsonObject updateResult = updateJobStateKilled(jobId);
								if (updateResult != null) {
									jobFuture.complete(updateResult);
								} else {
									result.put("state", "error: JPA connection error.");
									jobFuture.complete(result);
								}
							}
						}).setTimeout(5000).exceptionHandler(e -> {
									result.put("state", "error: " + e.getMessage());
									jobFuture.complete(result);
								}
						).end();
					}

					jobFutureList.add(jobFuture);
				}
				// CompositeFuture keeps the order of the list, so results come back in query
				// order, each either refreshed job data or the fallback object with an error
				// state.
				CompositeFuture.all(jobFutureList).setHandler(ar -> {
					if (ar.succeeded()) {
						JsonArray result = new JsonArray();
						ar.result().list().forEach(res -> result.add(res));
						resultHandler.handle(Future.succeededFuture(result));
					} else {
						replyHTTPMessage(StreamingHttpStatus.JOBLIST_GET_ERROR, resultHandler);
					}
				});
				// Closed right after the requests are sent; the callbacks use updateJobState and
				// updateJobStateKilled, which open their own sessions, plus values copied
				// beforehand.
				session.close();
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);

	}

	@Override
	public void getJobState(String clientId, JsonArray scope, int jobId, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getJobState()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				Job job = session.find(Job.class, jobId);
				if (job == null) {
					session.close();
					String errorMessage = "Cannot find streaming job.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.JOB_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(job.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (job.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Everything needed after the session closes, meaning the session id, hosts and
				// the base result, is read while it is still open.
				int sessionId = job.getSessionId();

				JsonObject cacheConf = CacheUtil.getCacheConfig(job.getClientId());
				String livyHost;
				int livyPort;
				if (cacheConf == null) {
					livyHost = moduleConfig.getString("streaming.livy.host");
					livyPort = Integer.parseInt(moduleConfig.getString("streaming.livy.port"));
				} else {
					livyHost = cacheConf.getString("livyIP");
					livyPort = Integer.parseInt(cacheConf.getString("livyPort"));
				}

				JsonObject result = new JsonObject();
				result.put("statusCode", 200);
				result.put("jobId", job.getJobId());
				result.put("workflowId", job.getWorkflow().getWorkflowId());
				result.put("driverHost", job.getDriverHost());
				result.put("interval", job.getWorkflow().getBatchDuration());
				result.put("startDt", job.getStartDt().getTime());
				if (job.getEndDt() != null) {
					result.put("endDt", job.getEndDt().getTime());
				} else {
					result.put("endDt", 0);
				}
				session.close();

				// As in getJobList, killed jobs are answered from the database without asking
				// Livy.
				if (job.getState().equals("killed")) {
					// not check
					result.put("state", "killed");
					resultHandler.handle(Future.succeededFuture(result));
				} else {
					logger.info("Request to livy server: " + livyHost + ":" + livyPort);

					httpClient.get(livyPort, livyHost, "/batches/" + sessionId, resLivy -> {
						logger.info("Received response with status code " + resLivy.statusCode());
						if (resLivy.statusCode() == 200) {
							resLivy.bodyHandler(body -> {
								logger.info("Received response body: " + body.toString());
								// Unlike getJobList, a failed database update here fails the call
								// with JPA_CONNECTION_ERROR instead of returning partial data.
								JsonObject updateResult = updateJobState(job.getClientId(), jobId, body.toJsonObject());
								if (updateResult != null) {
									resultHandler.handle(Future.succeededFuture(updateResult));
								} else {
									replyHTTPMessage(StreamingHttpStatus.JPA_CONNECTION_ERROR, resultHandler);
								}
							});
						} else {
							// A non-200 reply from Livy marks the job killed and returns the
							// updated record as a success.
							logger.warn("Cannot find session ID from Livy.");
							JsonObject updateResult = updateJobStateKilled(jobId);
							if (updateResult != null) {
								resultHandler.handle(Future.succeededFuture(updateResult));
							} else {
								replyHTTPMessage(StreamingHttpStatus.JPA_CONNECTION_ERROR, resultHandler);
							}
						}
					}).setTimeout(5000).exceptionHandler(e -> {
								StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
								errorResponse.putExceptionMessage(e.getMessage());
								replyHTTPMessage(errorResponse, resultHandler);
							}
					).end();
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);

	}

	@Override
	public void getJobLog(String clientId, JsonArray scope, int jobId, JsonObject params, Handler<AsyncResult<String>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getJobLog()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				Job job = session.find(Job.class, jobId);
				if (job == null) {
					session.close();
					String errorMessage = "Cannot find streaming job.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.JOB_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(job.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (job.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Copied out before the session closes; updateJobState fills driverHost,
				// containerId and userName once the job has been seen running.
				String state = job.getState();
				String driverHost = job.getDriverHost();
				String containerId = job.getContainerId();
				String userName = job.getUserName();

				JsonObject cacheConf = CacheUtil.getCacheConfig(job.getClientId());
				int nmPort;
				int nmWebPort;
				String jobHistoryServer;
				if (cacheConf == null) {
					// Without a client cache config, node manager ports and the job history
					// host:port come from the module config; the cache-config path builds the
					// history address as IP:port the same way.
					nmPort = Integer.parseInt(moduleConfig.getString("nodemanager.port"));
					nmWebPort = Integer.parseInt(moduleConfig.getString("nodemanager.web.port"));
					jobHistoryServer = moduleConfig.getString("jobhistory.server");
				} else {
					nmPort = Integer.parseInt(cacheConf.getString("nmPort"));
					nmWebPort = Integer.parseInt(cacheConf.getString("nmWebPort"));
					jobHistoryServer = cacheConf.getString("mrJobHstIP") + ":" + cacheConf.getString("mrJobHstPort");
				}
				session.close();

				// Used as the start query parameter of the log page unless the request gives its
				// own start, which must parse as an int.
				int startOffset = -4096;
				if (params.containsKey("start")) {
					startOffset = Integer.parseInt(params.getString("start"));
				}

				String logType = "stderr";
				if (params.containsKey("type")) {
					// The type goes into the URL path, so it is percent-encoded as a single
					// segment; the default is stderr.
					logType = encodePathSegment(params.getString("type"));
				}

				String requestUrl;
				String requestHost;
				int requestPort;
				// A running job's log is fetched live from the node manager web port on the driver
				// host, and any other state goes through the job history server.
				if (state.equals("running")) {
					requestUrl = "/node/containerlogs/" + containerId +"/"+ userName +"/" + logType + "?start=" +  startOffset;
					requestHost = driverHost;
					requestPort = nmWebPort;
				} else {
					// Jobs never seen running have no container id, so there is no history URL to
					// build.
					if (containerId == null || containerId.length() == 0) {
						String errorMessage = "Cannot find logging information.";
						logger.error(errorMessage);
						replyHTTPMessage(StreamingHttpStatus.LOG_INFO_NOT_EXSIST, resultHandler);
						future.complete();
						return;
					}

					// The container id appears twice in the history path. For example, driver host
					// h, port 45454, container c1, user u and type stderr give
					// /jobhistory/logs/h:45454/c1/c1/u/stderr?start=-4096.
					requestUrl = "/jobhistory/logs/" + driverHost + ":" + nmPort + "/" + containerId +"/"+ containerId +"/" + userName + "/" + logType + "?start=" + startOffset;
					// jobHistoryServer must be in host:port form; without a colon the index 1
					// access throws and the generic error is sent.
					requestHost = jobHistoryServer.split(":")[0];
					requestPort = Integer.parseInt(jobHistoryServer.split(":")[1]);
				}
				logger.debug("request URL: " + requestUrl);

				httpClient.get(requestPort, requestHost, requestUrl, res -> {
					if (res.statusCode() == 200) {
						res.bodyHandler(body -> {
							String result = body.toString();
							// The log text is what lies between the first <pre> and the first
							// </pre>; a page without both tags is reported as an empty log.
							if (result != null && result.contains("<pre>") && result.contains("</pre>")) {
								int startIndex = result.indexOf("<pre>");
								int endIndex = result.indexOf("</pre>");
								// Adding 5 skips the five characters of the opening <pre> tag
								// itself.
								resultHandler.handle(Future.succeededFuture(result.substring(startIndex+5, endIndex)));
							} else {
								replyHTTPMessage(StreamingHttpStatus.LOG_EMPTY_ERROR, resultHandler);
							}
						});
					} else {
						logger.error(res.statusMessage());
						replyHTTPMessage(StreamingHttpStatus.LOGINFO_GET_ERROR, resultHandler);
					}
				}).setTimeout(5000).exceptionHandler(e -> {
							StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
							errorResponse.putExceptionMessage(e.getMessage());
							replyHTTPMessage(errorResponse, resultHandler);
						}
				).end();

			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void submitJob(String clientId, JsonArray scope, JsonObject reqBody, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: submitJob()");
			int workflowId = reqBody.getInteger("workflowId");
			// Returns either the Livy request body or an error object whose errors key marks the
			// failure, with statusCode 404, 403 or 500.
			JsonObject conf = createSubmitConfig(clientId, scope, workflowId);

			if (!conf.containsKey("errors")) {
				// The owner id is removed from the body so it is not posted to Livy; it still
				// picks the owner's Livy server and becomes the new job's client id.
				String wfOwner = (String) conf.remove("clientId");
				JsonObject cacheConf = CacheUtil.getCacheConfig(wfOwner);
				String livyHost;
				int livyPort;
				if (cacheConf == null) {
					livyHost = moduleConfig.getString("streaming.livy.host");
					livyPort = Integer.parseInt(moduleConfig.getString("streaming.livy.port"));
				} else {
					livyHost = cacheConf.getString("livyIP");
					livyPort = Integer.parseInt(cacheConf.getString("livyPort"));
				}

				logger.info("Livy config: " + conf.encode());

				httpClient.post(livyPort, livyHost, "/batches", resLivy -> {
					logger.info("Received response with status code " + resLivy.statusCode());
					// Livy answers a created batch with 201; only then is a Job row recorded from
					// the returned id and state.
					if (resLivy.statusCode() == 201) {
						resLivy.bodyHandler(body -> {
							logger.info("Received response body: " + body.toString());
							JsonObject result = createJobInfo(wfOwner, workflowId, body.toJsonObject());
							if(result != null) {
								resultHandler.handle(Future.succeededFuture(result));
							} else {
								// The batch was accepted by Livy but no Job row was saved, so no
								// job id is returned.
								replyHTTPMessage(StreamingHttpStatus.JOB_INFO_CREATE_ERROR, resultHandler);
							}
						});
					} else {
						replyHTTPMessage(StreamingHttpStatus.JOB_SUMMIT_ERROR, resultHandler);
					}}).
						putHeader("content-type", "application/json").
						putHeader("charset", "UTF-8").
						setTimeout(5000).exceptionHandler(e ->{
									StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
									errorResponse.putExceptionMessage(e.getMessage());
									replyHTTPMessage(errorResponse, resultHandler);
								}
						).end(conf.encode());
			} else {
				// Maps the statusCode of the createSubmitConfig error object onto the service
				// errors; a 500 carries the exception message text.
				if (conf.getInteger("statusCode") == 404) {
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
				} else if (conf.getInteger("statusCode") == 403) {
					replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
				} else {
					StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
					errorResponse.putExceptionMessage(conf.getString("errors"));
					replyHTTPMessage(errorResponse, resultHandler);
				}
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void killJob(String clientId, JsonArray scope, int jobId, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: killJob()");
			Session session = null;
			try{
				session = HibernateUtil.getSessionFactory().openSession();

				Job job = session.find(Job.class, jobId);
				if (job == null) {
					session.close();
					String errorMessage = "Cannot find streaming job.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.JOB_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(job.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (job.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming job.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
							future.complete();
							return;
						}
					}
				}

				int sessionId = job.getSessionId();

				JsonObject cacheConf = CacheUtil.getCacheConfig(job.getClientId());
				String livyHost;
				int livyPort;
				if (cacheConf == null) {
					livyHost = moduleConfig.getString("streaming.livy.host");
					livyPort = Integer.parseInt(moduleConfig.getString("streaming.livy.port"));
				} else {
					livyHost = cacheConf.getString("livyIP");
					livyPort = Integer.parseInt(cacheConf.getString("livyPort"));
				}
				// Closed before the HTTP call; the callback touches the database only through
				// updateJobStateKilled.
				session.close();

				logger.info("Request to livy server: " + livyHost + ":" + livyPort);

				// Deleting the batch in Livy stops the job; on a 200 reply the job is marked
				// killed and its record returned.
				httpClient.delete(livyPort, livyHost, "/batches/" + sessionId, resLivy -> {
					logger.info("Received response with status code " + resLivy.statusCode());
					if (resLivy.statusCode() == 200) {
						JsonObject result = updateJobStateKilled(jobId);
						if (result != null) {
							resultHandler.handle(Future.succeededFuture(result));
						} else {
							replyHTTPMessage(StreamingHttpStatus.JPA_CONNECTION_ERROR, resultHandler);
						}
					} else {
						// Any other status still marks the job killed locally and closes its JDBC
						// client, but the caller receives JOB_ALEADY_KILLED with the job id.
						updateJobStateKilled(jobId);
						StreamingHttpStatus errorResponse = StreamingHttpStatus.JOB_ALEADY_KILLED;
						errorResponse.changeErrorMessage(Integer.toString(jobId));
						// The id's length is passed on so replyHTTPMessage can call
						// resetErrorMessage after it has copied the message into the reply.
						replyHTTPMessage(errorResponse, resultHandler, Integer.toString(jobId).length());
					}}).setTimeout(5000).exceptionHandler(e ->{
						StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
						errorResponse.putExceptionMessage(e.getMessage());
						replyHTTPMessage(errorResponse, resultHandler);
					}
				).end();
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}
				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);

	}

	@Override
	public void getMonitoringInfo(int componentId, JsonArray monInfo, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getMonitoringInfo()");
			// Linear search over the supplied monitoring entries, ending at the first one whose
			// component_id matches.
			for (int i=0; i<monInfo.size(); i++) {
				JsonObject target = monInfo.getJsonObject(i);
				// Entries without a component_id, or with a null one, are skipped; a non-numeric
				// id throws NumberFormatException out of the blocking task.
				if (target.containsKey("component_id") && target.getString("component_id") != null) {
					if (componentId == Integer.parseInt(target.getString("component_id"))) {
						resultHandler.handle(Future.succeededFuture(target));
						future.complete();
						return;
					}
				}
			}

			String errorMessage = "Cannot find monitoring infomation.";
			logger.error(errorMessage);
			replyHTTPMessage(StreamingHttpStatus.MONITORING_INFO_NOT_EXSIST, resultHandler);
			future.complete();
			return;
		}, false, null);

	}

	@Override
	public void executeQuery(String clientId, JsonArray scope, int jobId, String sql, Handler<AsyncResult<JsonArray>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: executeQuery()");
			JsonObject jdbcInfo = getJdbcInfo(clientId, scope, jobId);
			// getJdbcInfo returns its status in the same object as the JDBC settings, so the
			// status is removed to leave only the url, driver_class and user keys for the client
			// config.
			int statusCode = (int) jdbcInfo.remove("statusCode");

			// 400 means the job is not running, 403 a foreign job, 404 an unknown job and 500 a
			// database failure; for the first and third the job id is put into the error text.
			if (statusCode == 400) {
				StreamingHttpStatus errorResponse = StreamingHttpStatus.JOB_NOT_RUNNING;
				errorResponse.changeErrorMessage(Integer.toString(jobId));
				replyHTTPMessage(errorResponse, resultHandler, Integer.toString(jobId).length());
				future.complete();
				return;
			} else if (statusCode == 403) {
				// not allowed
				replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_JOB, resultHandler);
				future.complete();
				return;
			} else if (statusCode == 404) {
				// no job information
				StreamingHttpStatus errorResponse = StreamingHttpStatus.JOB_NOT_EXSIST;
				errorResponse.changeErrorMessage(Integer.toString(jobId));
				replyHTTPMessage(errorResponse, resultHandler, Integer.toString(jobId).length());
				future.complete();
				return;
			} else if (statusCode == 500) {
				replyHTTPMessage(StreamingHttpStatus.JPA_CONNECTION_ERROR, resultHandler);
				future.complete();
				return;
			}

			SQLClient sqlClient;
			// The check and the insert happen under one lock, so two concurrent queries for the
			// same new job cannot each create a client and lose one.
			synchronized (poolMap) {
				if (poolMap.containsKey(jobId)) {
					sqlClient = poolMap.get(jobId);
				} else {
					// A non-shared client gives each job its own pool, which can be closed on its
					// own when the job ends.
					sqlClient = JDBCClient.createNonShared(vertx, jdbcInfo);
					poolMap.put(jobId, sqlClient);
					logger.info(jdbcInfo.encode());
				}
			}
			sqlClient.getConnection(connRes -> {
				if (connRes.succeeded()) {

					SQLConnection connection = connRes.result();
					connection.query(sql, queryRes-> {
						if (queryRes.succeeded()) {
							ResultSet rs = queryRes.result();
							JsonArray result = new JsonArray();
							// Each row comes back as a JSON object keyed by column name, in
							// result-set order.
							for (JsonObject row : rs.getRows()) {
								result.add(row);
							}
							resultHandler.handle(Future.succeededFuture(result));
						} else {
							String errorMessage = queryRes.cause().getMessage();
							logger.error(errorMessage);
							StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
							errorResponse.putExceptionMessage(errorMessage);
							replyHTTPMessage(errorResponse, resultHandler);
						}
						// The connection goes back to the pool after both a successful and a
						// failed query.
						connection.close();
					});
				} else {
					String errorMessage = connRes.cause().getMessage();
					logger.error(errorMessage);
					StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
					errorResponse.putExceptionMessage(errorMessage);
					replyHTTPMessage(errorResponse, resultHandler);
					// A connection failure discards the job's cached client, so the next query
					// builds a fresh one from current job data.
					sqlClient.close();
					poolMap.remove(jobId);
				}
			});

			future.complete();
		}, false, null);
	}

	@Override
	public void getEventRule(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<String>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: getEventRule()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				Workflow wf = session.find(Workflow.class, workflowId);
				if (wf == null) {
					session.close();
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// Reads the rule file named after the workflow from the owner's HDFS; null means
				// the file could not be opened.
				String ruleScript = readRuleFile(wf.getClientId(), workflowId);
				if (ruleScript == null) {
					session.close();
					String errorMessage = "Cannot read a rule script.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.RULESCRTIPTFILE_READ_ERROR, resultHandler);
					future.complete();
					return;
				}
				session.close();

				resultHandler.handle(Future.succeededFuture(ruleScript));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void updateEventRule(String clientId, JsonArray scope, int workflowId, String ruleScript, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: updateEventRule()");
			Session session = null;
			try {
				session = HibernateUtil.getSessionFactory().openSession();

				Workflow wf = session.find(Workflow.class, workflowId);
				if (wf == null) {
					session.close();
					String errorMessage = "Cannot find streaming workflow.";
					logger.error(errorMessage);
					replyHTTPMessage(StreamingHttpStatus.WORKFLOW_NOT_EXSIST, resultHandler);
					future.complete();
					return;
				}
				if (!scope.contains("core:admin")) {
					if (clientId != null) {
						if (!clientId.equals(wf.getClientId())) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					} else {
						if (wf.getClientId() != null) {
							session.close();
							String errorMessage = "Not allowed to access streaming workflow.";
							logger.error(errorMessage);
							replyHTTPMessage(StreamingHttpStatus.NOT_ALLOWD_WORKFLOW, resultHandler);
							future.complete();
							return;
						}
					}
				}

				// isCreate is false, so the script overwrites any existing rule file; a null
				// script yields status 400.
				JsonObject result = writeRuleFile(wf.getClientId(), workflowId + "", ruleScript, false);
				if (result.getInteger("statusCode") != 200) {
					session.close();
					if (result.getInteger("statusCode") == 400) {
						replyHTTPMessage(StreamingHttpStatus.RULE_INFO_NOT_EXSIST, resultHandler);
					} else {
						StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
						errorResponse.putExceptionMessage(result.getString("message"));
						replyHTTPMessage(errorResponse, resultHandler);
					}
					future.complete();
					return;
				}

				session.close();
				// The reply is writeRuleFile's own result, which holds only statusCode 200.
				resultHandler.handle(Future.succeededFuture(result));
			} catch (Exception e) {
				logger.error(e.getMessage());
				if (session != null) {
					session.close();
				}

				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
			}

			future.complete();
		}, false, null);
	}

	@Override
	public void validateEventRule(String ruleScript, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: validateEventRule()");
			// Null and whitespace-only scripts are rejected before the Drools verifier is built.
			if (ruleScript == null) {
				String errorMessage = "Rule is empty!";
				logger.error(errorMessage);
				replyHTTPMessage(StreamingHttpStatus.RULEINFO_EMPTY_ERROR, resultHandler);
				future.complete();
				return;
			} else if (ruleScript.trim().length() == 0) {
				String errorMessage = "Rule is empty!";
				logger.error(errorMessage);
				replyHTTPMessage(StreamingHttpStatus.RULEINFO_EMPTY_ERROR, resultHandler);
				future.complete();
				return;
			}

			VerifierBuilder vBuilder = VerifierBuilderFactory.newVerifierBuilder();
			Verifier verifier = vBuilder.newVerifier();
			try{
				// Parsing problems that throw while the resource is added become a server error;
				// problems the verifier records are listed below instead.
				verifier.addResourcesToVerify(ResourceFactory.newReaderResource( new StringReader( ruleScript ) ), ResourceType.DRL);
			} catch (Exception e) {
				logger.error(e.getMessage());
				StreamingHttpStatus errorResponse = StreamingHttpStatus.NOT_DEFINED_SERVER_ERRROR;
				errorResponse.putExceptionMessage(e.getMessage());
				replyHTTPMessage(errorResponse, resultHandler);
				future.complete();
				return;
			}

			JsonArray errors = new JsonArray();
			// The reply collects syntax errors first, then errors from the analysis run, then the
			// analysis report's errors, warnings and notes, each tagged with its origin.
			if(verifier.hasErrors()) {
				for(VerifierError error : verifier.getErrors()) {
					errors.add("[Syntax] Error: " + error.getMessage());
				}
			}

			// fireAnalysis returns false when analysis could not run; the verifier errors are then
			// listed again under the [Fire] tag.
			boolean works = verifier.fireAnalysis();
			if(!works) {
				for(VerifierError error : verifier.getErrors()) {
					errors.add("[Fire] Error: " + error.getMessage());
				}
			}

			VerifierReport validated = verifier.getResult();
			for(VerifierMessageBase m : validated.getBySeverity(Severity.ERROR)) {
				errors.add("[Analysis] Error: " + m.getMessage());
			}
			for(VerifierMessageBase m : validated.getBySeverity(Severity.WARNING)) {
				errors.add("[Analysis] Warning: " + m.getMessage());
			}
			for(VerifierMessageBase m : validated.getBySeverity(Severity.NOTE)) {
				errors.add("[Analysis] Note: " + m.getMessage());
			}

			// The status is 200 even when errors were found; callers must inspect the errors
			// array.
			JsonObject result = new JsonObject();
			result.put("statusCode", 200);
			result.put("errors", errors);
			logger.debug(result.encodePrettily());

			resultHandler.handle(Future.succeededFuture(result));
			future.complete();
		}, false, null);
	}

	@Override
	public void validateWorkflow(JsonObject workflowInfo, Handler<AsyncResult<JsonObject>> resultHandler) {
		workerExecutor.executeBlocking(future -> {
			logger.info("Worker thread: " + Thread.currentThread().getName() + ", function: validateWorkflow()");
			if (workflowInfo == null) {
				String errorMessage = "Workflow is empty!";
				logger.error(errorMessage);
				replyHTTPMessage(StreamingHttpStatus.WORKFLOW_INFO_NOT_EXSIST, resultHandler);
				future.complete();
				return;
			}
			logger.debug("checking flow rule...");
			// validateFlowRule removes the execution settings from workflowInfo itself, so
			// validateParameter decodes the already trimmed object.
			JsonObject flowRuleResult = validateFlowRule(workflowInfo);
			logger.debug("checking parameter...");
			JsonObject parameterResult = validateParameter(workflowInfo);

			// Only validateFlowRule catches its exceptions and returns null; validateParameter
			// returns an object or throws.
			if ((flowRuleResult == null) || (parameterResult == null)) {
				String errorMessage = "Validation Error!";
				logger.error(errorMessage);
				StreamingHttpStatus errorResponse = StreamingHttpStatus.VALIDATION_ERROR;
				replyHTTPMessage(errorResponse, resultHandler);
			} else {
				JsonArray errors = flowRuleResult.getJsonArray("errors");
				JsonArray errorsParam = parameterResult.getJsonArray("errors");
				// Parameter findings are appended after the flow findings in one errors array.
				errorsParam.forEach(error -> errors.add(error));
				JsonObject result = new JsonObject();
				result.put("statusCode", 200);
				result.put("errors", errors);
				resultHandler.handle(Future.succeededFuture(result));
			}
			future.complete();
		}, false, null);
	}

	public JsonObject validateFlowRule(JsonObject workflowInfo) {
		try {
			WorkflowConf wfConf;
			// The Spark resource settings, queue and name are removed from the caller's object
			// before it is decoded into WorkflowConf.
			workflowInfo.remove("driverMemory");
			workflowInfo.remove("executorMemory");
			workflowInfo.remove("executorCores");
			workflowInfo.remove("driverCores");
			workflowInfo.remove("numExecutors");
			workflowInfo.remove("queue");
			workflowInfo.remove("name");
			wfConf = Json.decodeValue(workflowInfo.encode(), WorkflowConf.class);
			JsonArray errors = new JsonArray();

			// Collects the branch ids named as targets by CLONE or DECISION fork components seen
			// so far; branches in it are exempt from the reader and parser rules, since they are
			// fed by a fork.
			Set<String> branchSet = new HashSet<>();
			for(BranchConf brConf : wfConf.getBranches()) {
				String brId = brConf.getBranchId();
				boolean existReader = false;
				boolean existParser = false;
				boolean existEndPoint = false;

				for(ComponentConf cpConf : brConf.getComponents()) {
					String cpId = cpConf.getComponentId();
					String group = cpConf.getGroup();

					if(group.equalsIgnoreCase("FORK")) {
						String subType = cpConf.getSubType();
						if(subType.equalsIgnoreCase("CLONE")) {
							JsonObject prop = JsonObject.mapFrom(cpConf.getProperties());

							JsonArray targetBranches = prop.getJsonArray("targetBranches");
							targetBranches.forEach(branch -> {
								// Entries are cast to String here, so numeric branch ids throw
								// ClassCastException, which turns the whole validation into a null
								// result.
								branchSet.add((String)branch);
							});
						}
						if(subType.equalsIgnoreCase("DECISION")) {
							JsonObject prop = JsonObject.mapFrom(cpConf.getProperties());

							JsonArray targetBranches = prop.getJsonArray("targetBranches");
							targetBranches.forEach(branch -> {
								branchSet.add((String)branch);
							});
						}
					}

					// In a branch that no earlier fork targets, every component before the first
					// READER is reported as lacking a reader, and any READER after the first is
					// reported as a duplicate.
					if (!existReader) {
						if (group.equalsIgnoreCase("READER")) {
							existReader = true;
							// continue skips the parser and end-point checks for this component,
							// so a READER never counts as an end point.
							continue;
						} else if (!branchSet.contains(brId)) {
							String msg = "[" + brId + "][" + cpId + "][" + group + "]: reader is not exist.";
							logger.debug(msg);
							errors.add(msg);
						}
					} else {
						if (group.equalsIgnoreCase("READER")) {
							String msg = "[" + brId + "][" + cpId + "][" + group + "]: reader is already exist.";
							logger.debug(msg);
							errors.add(msg);
						}
					}
					// The same rule for PARSER. For example, components READER, PARSER, WRITER
					// give no errors: READER and PARSER each set their flag and continue, and
					// WRITER sets the end point.
					if(!existParser) {
						if(group.equalsIgnoreCase("PARSER")) {
							existParser = true;
							continue;
						} else if(!branchSet.contains(brId)) {
							String msg = "[" + brId + "][" + cpId + "][" + group + "]: parser is not exist.";
							logger.debug(msg);
							errors.add(msg);
						}
					} else {
						if(group.equalsIgnoreCase("PARSER")) {
							String msg = "[" + brId + "][" + cpId + "][" + group + "]: parser is already exist.";
							logger.debug(msg);
							errors.add(msg);
						}
					}
					// The first WRITER, FORK or DECISION group ends the flow; any component after
					// it is reported as coming after the end.
					if(!existEndPoint) {
						if (group.equalsIgnoreCase("WRITER")
								||group.equalsIgnoreCase("FORK")
								|| group.equalsIgnoreCase("DECISION")
								)
							existEndPoint = true;
					}else {
						String msg = "[" + brId + "][" + cpId + "][" + group + "]: flow has already ended.";
						logger.debug(msg);
						errors.add(msg);
					}
				}
				// A branch with no WRITER, FORK or DECISION component gets an end-point error.
				if(!existEndPoint) {
					String msg = "[" + brId + "]:  end-point is not defined.";
					logger.debug(msg);
					errors.add(msg);
				}
			}
			JsonObject result = new JsonObject();
			result.put("statusCode", 200);
			result.put("errors", errors);
			logger.debug(result.encodePrettily());

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the same shape as validateFlowRule, statusCode 200 plus an errors array, so
	 * validateWorkflow can merge the two arrays; a body that does not decode into WorkflowConf
	 * throws from here.
	 */
	public JsonObject validateParameter(JsonObject workflowInfo) {
		WorkflowConf wfConf = Json.decodeValue(workflowInfo.encode(), WorkflowConf.class);
		JsonArray errors = new JsonArray();

		for(BranchConf brConf : wfConf.getBranches()) {
			brConf.getBranchId();

			for(ComponentConf cpConf : brConf.getComponents()) {
				cpConf.getComponentId();
			}
		}

		JsonObject result = new JsonObject();
		result.put("statusCode", 200);
		result.put("errors", errors);
		// The result is printed to standard output rather than to the logger.
		System.out.println(result.encodePrettily());

		return result;
	}

	public String readRuleFile(String clientId, int workflowId) throws IOException {
		FileSystem fs = null;
		BufferedReader br = null;
		String script = null;
		JsonObject cacheConf = CacheUtil.getCacheConfig(clientId);
		try{
			Configuration conf = new Configuration();
			String[] uris;
			String hdfsHost;
			// Without a client cache config the file system is built from the module config:
			// streaming.hdfs.internal names the cluster and streaming.hdfs.external lists namenode
			// addresses separated by commas.
			if (cacheConf == null) {
				hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
				uris = moduleConfig.getString("streaming.hdfs.external").split(",");
				conf.set("dfs.client.use.datanode.hostname", moduleConfig.getString("streaming.hdfs.use.hostname", "false"));
			} else {
				hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
				uris = hdfsHost.split(",");
				conf.set("dfs.client.use.datanode.hostname", "false");
			}
			// The hdfs and file schemes are bound to their implementation classes explicitly in
			// the configuration.
			conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
			conf.set("fs.file.impl", LocalFileSystem.class.getName());
			if (uris.length == 1) {
				conf.set("fs.defaultFS", "hdfs://" + uris[0]);
			} else {
				conf.set("fs.defaultFS", "hdfs://" + hdfsHost);
				conf.set("dfs.nameservices", hdfsHost);
				String namenodes = "";
				for (int i = 0; i < uris.length; i++) {
					namenodes += "namenode" + i;
					if (i != uris.length - 1) {
						namenodes += ",";
					}
				}
				conf.set("dfs.ha.namenodes." + hdfsHost, namenodes);
				for (int i = 0; i < uris.length; i++) {
					conf.set("dfs.namenode.rpc-address." + hdfsHost + ".namenode" + i, uris[i]);
				}
				// Lets the HDFS client switch to another namenode listed above.
				conf.set("dfs.client.failover.proxy.provider." + hdfsHost, "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
			}

			fs = FileSystem.get(conf);
			Path ruleFile = new Path("/tmp/event_" + workflowId + ".drl");

			// The whole file is read line by line, and each line keeps a trailing newline.
			br = new BufferedReader(new InputStreamReader(fs.open(ruleFile)));
			script = "";
			String line;
			while ((line = br.readLine()) != null){
				script += line + "\n";
			}
		}  catch (IOException e) {
			logger.error(e.getMessage());
		} finally {
			if (br != null) {
				br.close();
			}
			logger.debug("Input stream is closed.");
			if (fs != null) {
				fs.close();
			}
			logger.debug("File system is closed.");
		}
		return script;
	}

	public JsonObject writeRuleFile(String clientId, String ruleId, String ruleScript, boolean isCreate) throws IOException {
		JsonObject result = new JsonObject();
		JsonObject cacheConf = CacheUtil.getCacheConfig(clientId);
		// A null script returns status 400 without touching HDFS; callers map 400 to
		// RULE_INFO_NOT_EXSIST.
		if (ruleScript  == null) {
			String errorMessage = "Rule Information is not exist.";
			logger.error(errorMessage);
			result.put("statusCode", 400);
			result.put("message", errorMessage);
			return result;
		}

		FSDataOutputStream output = null;
		FileSystem fs = null;
		try {
			Configuration conf = new Configuration();
			String[] uris;
			String hdfsHost;
			if (cacheConf == null) {
				hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
				uris = moduleConfig.getString("streaming.hdfs.external").split(",");
				conf.set("dfs.client.use.datanode.hostname", moduleConfig.getString("streaming.hdfs.use.hostname", "false"));
			} else {
				hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
				uris = hdfsHost.split(",");
				conf.set("dfs.client.use.datanode.hostname", "false");
			}
			conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
			conf.set("fs.file.impl", LocalFileSystem.class.getName());
			if (uris.length == 1) {
				conf.set("fs.defaultFS", "hdfs://" + uris[0]);
			} else {
				conf.set("fs.defaultFS", "hdfs://" + hdfsHost);
				conf.set("dfs.nameservices", hdfsHost);
				String namenodes = "";
				for (int i = 0; i < uris.length; i++) {
					namenodes += "namenode" + i;
					if (i != uris.length - 1) {
						namenodes += ",";
					}
				}
				conf.set("dfs.ha.namenodes." + hdfsHost, namenodes);
				for (int i = 0; i < uris.length; i++) {
					conf.set("dfs.namenode.rpc-address." + hdfsHost + ".namenode" + i, uris[i]);
				}
				conf.set("dfs.client.failover.proxy.provider." + hdfsHost, "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
			}
			fs = FileSystem.get(conf);
			Path ruleFile = new Path("/tmp/event_" + ruleId + ".drl");

			// In create mode an existing file is left unchanged and reported as a success.
			if(isCreate && fs.exists(ruleFile)) {
				fs.close();
				result.put("statusCode", 200);
				return result;
			}

			// Otherwise the file is created or overwritten and the script written as UTF-8.
			output = fs.create(ruleFile,true);
			output.write(ruleScript.getBytes("UTF-8"));

			result.put("statusCode", 200);
		} catch (IOException e) {
			logger.error(e.getMessage());
			result.put("statusCode", 500);
			result.put("message", e.getMessage());
			return result;
		} finally {
			if (output != null) {
				output.close();
			}
			logger.debug("Output stream is closed.");
			if (fs != null) {
				fs.close();
			}
			logger.debug("File system is closed.");
		}
		return result;
	}

	public JsonObject deleteRuleFile(String clientId, int workflowId) throws IOException {
		JsonObject result = new JsonObject();
		JsonObject cacheConf = CacheUtil.getCacheConfig(clientId);
		FileSystem fs = null;
		try {
			Configuration conf = new Configuration();
			String[] uris;
			String hdfsHost;
			if (cacheConf == null) {
				hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
				uris = moduleConfig.getString("streaming.hdfs.external").split(",");
				conf.set("dfs.client.use.datanode.hostname", moduleConfig.getString("streaming.hdfs.use.hostname", "false"));
			} else {
				hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
				uris = hdfsHost.split(",");
				conf.set("dfs.client.use.datanode.hostname", "false");
			}
			conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
			conf.set("fs.file.impl", LocalFileSystem.class.getName());
			if (uris.length == 1) {
				conf.set("fs.defaultFS", "hdfs://" + uris[0]);
			} else {
				conf.set("fs.defaultFS", "hdfs://" + hdfsHost);
				conf.set("dfs.nameservices", hdfsHost);
				String namenodes = "";
				for (int i = 0; i < uris.length; i++) {
					namenodes += "namenode" + i;
					if (i != uris.length - 1) {
						namenodes += ",";
					}
				}
				conf.set("dfs.ha.namenodes." + hdfsHost, namenodes);
				for (int i = 0; i < uris.length; i++) {
					conf.set("dfs.namenode.rpc-address." + hdfsHost + ".namenode" + i, uris[i]);
				}
				conf.set("dfs.client.failover.proxy.provider." + hdfsHost, "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
			}
			fs = FileSystem.get(conf);
			Path ruleFile = new Path("/tmp/event_" + workflowId +".drl");

			// Status 200 means deleted, 404 no file to delete, 500 a delete that returned false or
			// any exception.
			if (fs.exists(ruleFile)) {
				if (fs.delete(ruleFile, true)) {
					result.put("statusCode", 200);
				} else {
					result.put("statusCode", 500);
					result.put("message", "Failed to delete rule script file.");
				}
			} else {
				result.put("statusCode", 404);
				result.put("message", "Rule script file is not exist.");
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
			result.put("statusCode", 500);
			result.put("message", e.getMessage());
			return result;
		} finally {
			if (fs != null) {
				fs.close();
			}
			logger.debug("File system is closed.");
		}
		return result;

	}

	public JsonObject getJdbcInfo(String clientId, JsonArray scope, int jobId) {
		JsonObject result = new JsonObject();
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			Job job = session.find(Job.class, jobId);
			if (job == null) {
				session.close();
				result.put("statusCode", 404);
				return result;
			}
			if (!scope.contains("core:admin")) {
				if (clientId != null) {
					if (!clientId.equals(job.getClientId())) {
						session.close();
						result.put("statusCode", 403);
						return result;
					}
				} else {
					if (job.getClientId() != null) {
						session.close();
						result.put("statusCode", 403);
						return result;
					}
				}
			}

			// Only running jobs get JDBC settings; the driver host was filled in by updateJobState
			// when the job was first seen running.
			if (job.getState().equals("running")) {
				Workflow wf = job.getWorkflow();
				result.put("url", "jdbc:hive2://" + job.getDriverHost() + ":" + wf.getThriftPort() + "/default")
						.put("driver_class", "org.apache.hive.jdbc.HiveDriver")
						.put("user", "dpcore")
						.put("statusCode", 200);
				session.close();
			} else {
				session.close();
				result.put("statusCode", 400);
				return result;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			result.put("statusCode", 500);
			return result;
		}


		return result;
	}

	public JsonObject createJobInfo(String clientId, int workflowId, JsonObject livyInfo) {
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			session.getTransaction().begin();

			Workflow wf = session.find(Workflow.class, workflowId);

			// Livy's batch id becomes the session id used later for state polling and kill
			// requests.
			int sessionId = livyInfo.getInteger("id");
			logger.info("Session ID: " + sessionId);

			Job job = new Job();
			job.setClientId(clientId);
			job.setSessionId(sessionId);
			job.setStartDt(new Date());
			job.setState(livyInfo.getString("state"));
			job.setWorkflow(wf);
			session.persist(job);
			session.getTransaction().commit();
			session.close();

			JsonObject result = new JsonObject();
			// 201 tells submitJob's caller a new job row was created; a failure returns null
			// instead.
			result.put("statusCode", 201);
			result.put("jobId", job.getJobId());
			result.put("state", job.getState());

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			return null;
		}
	}

	public JsonObject createSubmitConfig(String clientId, JsonArray scope, int workflowId) {
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			Workflow wf = session.find(Workflow.class, workflowId);
			if (wf == null) {
				session.close();
				String errorMessage = "Cannot find streaming workflow.";
				logger.error(errorMessage);
				JsonObject error = new JsonObject();
				error.put("statusCode", 404);
				error.put("errors", errorMessage);
				return error;
			}
			if (!scope.contains("core:admin")) {
				if (clientId != null) {
					if (!clientId.equals(wf.getClientId())) {
						session.close();
						String errorMessage = "Not allowed to access streaming workflow.";
						logger.error(errorMessage);
						JsonObject error = new JsonObject();
						error.put("statusCode", 403);
						error.put("errors", errorMessage);
						return error;
					}
				} else {
					if (wf.getClientId() != null) {
						session.close();
						String errorMessage = "Not allowed to access streaming workflow.";
						logger.error(errorMessage);
						JsonObject error = new JsonObject();
						error.put("statusCode", 403);
						error.put("errors", errorMessage);
						return error;
					}
				}
			}

			// Spark settings are copied into the batch conf only when the module config defines
			// them.
			JsonObject conf = new JsonObject();
			if (moduleConfig.containsKey("spark.sql.shuffle.partitions")) {
				conf.put("spark.sql.shuffle.partitions", moduleConfig.getString("spark.sql.shuffle.partitions"));
			}
			if (moduleConfig.containsKey("spark.streaming.receiver.maxRate")) {
				conf.put("spark.streaming.receiver.maxRate", moduleConfig.getString("spark.streaming.receiver.maxRate"));
			}
			if (moduleConfig.containsKey("spark.streaming.backpressure.enabled")) {
				conf.put("spark.streaming.backpressure.enabled", moduleConfig.getString("spark.streaming.backpressure.enabled"));
			}
			JsonObject reqBody = new JsonObject();
			if (conf != null) {
				reqBody.put("conf", conf);
			}

			JsonArray jars = new JsonArray();
			String jarsTmp = moduleConfig.getString("spark.jars");
			JsonObject cacheConf = CacheUtil.getCacheConfig(wf.getClientId());
			String hdfsHost;
			if (cacheConf == null) {
				hdfsHost = moduleConfig.getString("streaming.hdfs.internal");
			} else {
				hdfsHost = cacheConf.getString("hdfsIP") + ":" + cacheConf.getString("hdfsPort", "8020");
			}

			// The owner id travels in the body only to reach submitJob, which removes it before
			// posting.
			reqBody.put("clientId", wf.getClientId());

			if (jarsTmp != null && !"".equals(jarsTmp)) {
				String[] jarList = jarsTmp.split(",");
				for(String jar : jarList) {
					jars.add("hdfs://" + hdfsHost + jar);
				}
				reqBody.put("jars", jars);
			}

			// Passing false leaves out the resource settings, since they go into the Livy body
			// fields below instead.
			JsonObject appConf = loadConfig(workflowId, false);
			logger.info("Streaming core config: " + appConf.encode());

			// The full workflow definition is Base64-encoded and passed as the only program
			// argument, prefixed with ^; a null from loadConfig makes encode throw and yields the
			// 500 error object.
			byte[] encoded = Base64.encodeBase64(appConf.encode().getBytes());

			JsonArray args = new JsonArray();
			args.add("^" + new String(encoded));
			reqBody.put("file", "hdfs://" + hdfsHost + moduleConfig.getString("streaming.app.path"));
			reqBody.put("className", moduleConfig.getString("streaming.app.class"));
			reqBody.put("driverMemory", wf.getDriverMemory());
			reqBody.put("executorMemory", wf.getExecutorMemory());
			reqBody.put("executorCores", wf.getExecutorCores());
			reqBody.put("driverCores", wf.getDriverCores());
			reqBody.put("numExecutors", wf.getExecutorNumbers());
			reqBody.put("queue", wf.getQueue());
			reqBody.put("name", wf.getWorkflowName());
			reqBody.put("args", args);

			session.close();
			return reqBody;
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			JsonObject error = new JsonObject();
			error.put("statusCode", 500);
			error.put("errors", e.getMessage());
			return error;
		}
	}

	/**
	 * Marks a job killed and returns its record; a job already killed is returned unchanged,
	 * keeping its original end time.
	 */
	public JsonObject updateJobStateKilled(int jobId) {
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			Job job = session.find(Job.class, jobId);
			// An unknown job id makes getState throw, so null is returned.
			if (!job.getState().equals("killed")) {
				session.getTransaction().begin();
				job.setState("killed");
				job.setEndDt(new Date());
				session.persist(job);
				session.getTransaction().commit();
			}

			JsonObject result = new JsonObject();
			result.put("statusCode", 200);
			result.put("jobId", job.getJobId());
			result.put("workflowId", job.getWorkflow().getWorkflowId());
			result.put("driverHost", job.getDriverHost());
			result.put("interval", job.getWorkflow().getBatchDuration());
			result.put("startDt", job.getStartDt().getTime());
			if (job.getEndDt() != null) {
				result.put("endDt", job.getEndDt().getTime());
			} else {
				result.put("endDt", 0);
			}
			result.put("state", job.getState());
			session.close();

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			return null;
		} finally {
			// Runs on success and failure alike, so the job's cached JDBC client is always closed
			// and removed.
			SQLClient client = poolMap.remove(jobId);
			if (client != null) {
				client.close();
			}
		}
	}

	public JsonObject updateJobState(String clientId, int jobId, JsonObject livyInfo) {
		String livyState = livyInfo.getString("state");
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			Job job = session.find(Job.class, jobId);
			// Nothing is written when Livy reports the stored state; only the running and dead
			// states change the row, and other new states are not stored.
			if (!job.getState().equals(livyState)) {
				session.getTransaction().begin();

				if (livyState.equals("running")) {
					job.setState(livyState);
					job.setAppId(livyInfo.getString("appId"));
					JsonObject appInfo = livyInfo.getJsonObject("appInfo");
					String[] driverLogUrl = appInfo.getString("driverLogUrl").split("/");
					String[] driverInfo = driverLogUrl[2].split(":");
					job.setDriverHost(CacheUtil.getHostIp(clientId, driverInfo[0]));
					job.setContainerId(driverLogUrl[5]);
					job.setUserName(driverLogUrl[6]);
				} else if (livyState.equals("dead")) {
					job.setState(livyState);
				}

				session.persist(job);
				session.getTransaction().commit();
			}

			JsonObject result = new JsonObject();
			result.put("statusCode", 200);
			result.put("jobId", job.getJobId());
			result.put("workflowId", job.getWorkflow().getWorkflowId());
			result.put("driverHost", job.getDriverHost());
			result.put("interval", job.getWorkflow().getBatchDuration());
			result.put("startDt", job.getStartDt().getTime());
			if (job.getEndDt() != null) {
				result.put("endDt", job.getEndDt().getTime());
			} else {
				result.put("endDt", 0);
			}
			result.put("state", job.getState());
			session.close();

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			return null;
		}
	}

	/**
	 * Builds the definition passed to the streaming application: branches ordered by sequence,
	 * each with its components ordered by sequence, plus meta tables; ids are written as strings.
	 */
	public JsonObject loadConfig(int workflowId, boolean executeInfo) {
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();

			Workflow wf = session.find(Workflow.class, workflowId);
			WorkflowConf wfConf = new WorkflowConf();
			wfConf.setFlowId(wf.getWorkflowId() + "");
			wfConf.setInterval(wf.getBatchDuration());
			wfConf.setMonitoring(true);
			wfConf.setThriftServerPort(wf.getThriftPort());

			// The workflow id is an int, so string concatenation keeps the query numeric.
			String brSql = "SELECT b FROM Branch b WHERE b.workflow.workflowId = " + workflowId + " ORDER BY b.branchSeq ASC";
			List<Branch> brList = session.createQuery(brSql).getResultList();
			for (Branch br : brList) {
				BranchConf brConf = new BranchConf();
				brConf.setBranchId(br.getBranchId() + "");

				String cpSql = "SELECT c FROM Component c WHERE c.workflow.workflowId = " + workflowId + " AND c.branch.branchId = " + br.getBranchId() + " ORDER BY c.componentSeq ASC";
				List<Component> cpList = session.createQuery(cpSql).getResultList();
				for (Component cp : cpList) {
					ComponentConf cpConf = new ComponentConf();
					cpConf.setComponentId(cp.getComponentId() + "");
					cpConf.setGroup(cp.getCategory());
					cpConf.setSubType(cp.getComponentType());
					cpConf.setProperties(new JsonObject(cp.getProperties()));

					// Fork targets are stored as branch sequence numbers and are rewritten to
					// branch database ids as strings. For example, targetBranches [1] becomes
					// ["42"] when the branch with sequence 1 has id 42; a fork without targets
					// gets an empty array.
					if (cpConf.getGroup().toUpperCase().equals("FORK")) {
						JsonObject prop = (JsonObject) cpConf.getProperties();
						JsonArray newBranches = new JsonArray();
						if (prop.containsKey("targetBranches")) {
							JsonArray targetBranches = prop.getJsonArray("targetBranches");
							List<Integer> branchList = targetBranches.getList();
							for (int branchSeq : branchList) {
								String brIdSql = "SELECT branchId FROM Branch b WHERE b.workflow.workflowId = " + workflowId + " AND b.branchSeq = " + branchSeq;
								// getSingleResult throws when no branch has that sequence number,
								// so loadConfig returns null.
								int brId = (int) session.createQuery(brIdSql).getSingleResult();
								newBranches.add(brId + "");
							}

						}
						prop.put("targetBranches", newBranches);
						cpConf.setProperties(prop);
					} else if (cpConf.getGroup().toUpperCase().equals("FUNCTION")) {
						JsonObject prop = (JsonObject) cpConf.getProperties();
						JsonArray newBranches = new JsonArray();
						if (prop.containsKey("sourceBranches")) {
							JsonArray sourceBranches = prop.getJsonArray("sourceBranches");
							List<Integer> branchList = sourceBranches.getList();
							for (int branchSeq : branchList) {
								String brIdSql = "SELECT branchId FROM Branch b WHERE b.workflow.workflowId = " + workflowId + " AND b.branchSeq = " + branchSeq;
								int brId = (int) session.createQuery(brIdSql).getSingleResult();
								newBranches.add(brId + "");
							}

						}
						prop.put("sourceBranches", newBranches);
						cpConf.setProperties(prop);
					}

					brConf.addComponent(cpConf);
				}

				wfConf.addBranch(brConf);
			}

			String metaSql = "SELECT m FROM MetaTable m WHERE m.workflow.workflowId = " + workflowId;
			List<MetaTable> metaTableList = session.createQuery(metaSql).getResultList();
			for (MetaTable metaTable : metaTableList) {
				MetaTableConf metaConf = new MetaTableConf();
				metaConf.setMetaId(metaTable.getMetaId() + "");
				metaConf.setMetaType(metaTable.getMetaType());
				metaConf.setMetaTable(metaTable.getMetaTable());
				metaConf.setProperties(new JsonObject(metaTable.getProperties()));

				wfConf.addMetaTable(metaConf);
			}

			// The definition round-trips through JSON encoding so the caller gets a plain
			// JsonObject.
			JsonObject result = new JsonObject(Json.encode(wfConf));
			// Set for getWorkflow replies; createSubmitConfig leaves it off because those settings
			// go into the Livy request.
			if (executeInfo) {
				result.put("driverMemory", wf.getDriverMemory());
				result.put("executorMemory", wf.getExecutorMemory());
				result.put("executorCores", wf.getExecutorCores());
				result.put("driverCores", wf.getDriverCores());
				result.put("numExecutors", wf.getExecutorNumbers());
				result.put("queue", wf.getQueue());
				result.put("name", wf.getWorkflowName());
			}

			session.close();
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (session != null) {
				session.close();
			}

			return null;
		}
	}

	/**
	 * Fills the classpath template default_template.drl by replacing %TABLE_NAME% with the table
	 * name; a missing or unreadable template returns an empty string.
	 */
	public String createRuleScript(String tableName) {
		StringBuilder template = new StringBuilder();

		try{
			String templateFileName = "default_template.drl";
			InputStream is = getClass().getClassLoader().getResourceAsStream(templateFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line = br.readLine();
			while(line != null){
				template.append(line);
				template.append(System.lineSeparator());
				line = br.readLine();
			}
			br.close();
			is.close();
		} catch(Exception e){
			logger.error(e.getMessage());
			return "";
		}

		// A null tableName makes String.replace throw NullPointerException to the caller.
		String result =  template.toString().replace("%TABLE_NAME%", tableName);
		logger.info("Rule Script\n" + result);
		return result;
	}

	/**
	 * A status whose value is 200 only builds and returns a message body; any other status fails
	 * the handler with a ServiceException whose code, message and debug object come from the
	 * status.
	 */
	public JsonObject replyHTTPMessage(StreamingHttpStatus status, Handler resultHandler) {
		JsonObject result = new JsonObject();
		if(status.value() == 200){
			result.put("statusCode", 200);
			result.put("message", status.getReasonPhrase());
		} else {
			JsonObject fail = new JsonObject();
			// When the status's string form is five characters long, code 500 is sent instead of
			// the status value.
			if(status.toString().length() == 5){
				fail.put("statusCode", 500);
				fail.put("message", status.getReasonPhrase());
			} else{
				fail.put("statusCode", status.value());
				fail.put("message", status.getReasonPhrase());
			}

			resultHandler.handle(ServiceException.fail(fail.getInteger("statusCode"), fail.getString("message"), fail));
		}
		return result;
	}

	/**
	 * URLEncoder turns spaces into +, which is replaced by %20 for path use; a bare . or .. is
	 * encoded as %2E so it is not read as a relative path step.
	 */
	private static String encodePathSegment(String value) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		if (encoded.equals(".") || encoded.equals("..")) {
			encoded = encoded.replace(".", "%2E");
		}
		return encoded;
	}

	/**
	 * Same reply as the two-argument form, but after copying the message it calls
	 * resetErrorMessage with the length of the text that changeErrorMessage inserted.
	 */
	public JsonObject replyHTTPMessage(StreamingHttpStatus status, Handler resultHandler, int changedLength) {
		JsonObject result = new JsonObject();
		if(status.value() == 200){
			result.put("statusCode", 200);
			result.put("message", status.getReasonPhrase());
		} else {
			JsonObject fail = new JsonObject();
			if(status.toString().length() == 5){
				fail.put("statusCode", 500);
				fail.put("message", status.getReasonPhrase());
			} else{
				fail.put("statusCode", status.value());
				fail.put("message", status.getReasonPhrase());
			}
			status.resetErrorMessage(changedLength);
			resultHandler.handle(ServiceException.fail(fail.getInteger("statusCode"), fail.getString("message"), fail));
		}
		return result;
	}

}
