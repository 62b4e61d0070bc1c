/*
 * Lists streaming status and error codes, each with a reason phrase and an exception message that
 * a thread can change for itself. Three-digit values are HTTP statuses and five-digit ones are sub
 * error codes. getReasonPhrase joins the parts with "##@@" in the shape that HttpResponseSetter
 * splits apart.
 */
package com.sk.bds.core.module.streaming.util;

public enum StreamingHttpStatus {

  WORKFLOW_DELETED("200", "Streaming workflow is deleted.", " "),

  // 4xx Client Error
  NOTEXSIST_WORKFLOWID("400", "WorkFlowId 없이 요청되었습니다.", " "),
  RULE_INFO_NOT_EXSIST("400", "Rule Information is not exist.", " "),
  JOB_NOT_RUNNING("400", "Job not running JobId :.", " "),
  JOB_ALEADY_KILLED("400", "Job already killed JobId :.", " "),
  WORKFLOW_STILL_RUNNING_ERROR("400", "Cannot delete streaming workflow. Job is still running.", " "),
  NOT_ALLOWD_WORKFLOW("403", "Not allowed to access streaming workflow.", " "),
  NOT_ALLOWD_JOB("403", "Not allowed to access streaming job.", " "),
  WORKFLOW_NOT_EXSIST("404", "Cannot find streaming workflow.", " "),
  MONITORING_INFO_NOT_EXSIST("404", "Cannot find monitoring infomation.", " "),
  WORKFLOW_LIST_NOT_EXSIST("404", "Not exist any streaming workflows.", " "),
  JOB_LIST_NOT_EXSIST("404", "Not exist any streaming jobs.", " "),
  JOB_NOT_EXSIST("404", "Job is not exist JobID :.", " "),
  LOG_INFO_NOT_EXSIST("404", "Cannot find logging information. ", " "),
  COMPONENT_NOT_EXSIST("404", "Cannot find target component. ", " "),
  RULESCRIPTFILE_NOT_EXSIST("404", "Rule script file is not exist.", " "),

  // Sub error codes
  RULESCRTIPTFILE_DELETE_ERROR("04001", "Failed to delete rule script file.", " "),
  RULESCRTIPTFILE_READ_ERROR("04003", "Cannot read a rule script.", " "),
  VALIDATION_ERROR("04004", "Validation Error!", " "),
  JPA_CONNECTION_ERROR("04007", "JPA connection error.", " "),
  JOB_INFO_CREATE_ERROR("04008", "Failed to create Job information.", " "),
  JOB_SUMMIT_ERROR("04009", "Job submit failed.", " "),
  LOGINFO_GET_ERROR("04010", "Fail to get log infomation.", " "),
  JOBLIST_GET_ERROR("04011", "Failed to get job list", " "),
  WORKFLOW_INFO_NOT_EXSIST("04012", "Workflow is empty!", " "),
  RULEINFO_EMPTY_ERROR("04005", "Rule is empty!", " "),
  LOG_EMPTY_ERROR("04010", "Log is empty.",""),

  NOT_DEFINED_SERVER_ERRROR("04999", "Undefined error.", " ");

  /**
   * Kept as text so that leading zeros survive in getReasonPhrase; value() parses it, turning
   * "04001" into 4001.
   */
  private final String value;

  // each thread changes and reads its own copy: the constants are shared by every request
  private final ThreadLocal<String> reasonPhrase;

  private final ThreadLocal<String> exceptionMessage;

  StreamingHttpStatus(String value, String reasonPhrase, String exceptionMessage) {
    this.value = value;
    // withInitial makes each thread start from the constructor's text until that thread calls set.
    this.reasonPhrase = ThreadLocal.withInitial(() -> reasonPhrase);
    this.exceptionMessage = ThreadLocal.withInitial(() -> exceptionMessage);
  }
	
	/**
	 * Return the integer value of this status code.
	 */
	public int value() {
		return Integer.parseInt(this.value);
	}

	/**
	 * Return the reason phrase of this status code.
	 */
	public String getReasonPhrase() {
		// toString returns value, so only five-character sub error codes put the code in front,
		// e.g. "04004##@@Validation Error!##@@ ".
		if (this.toString().length() == 5) {
			return value + "##@@" + this.reasonPhrase.get() + "##@@" + this.exceptionMessage.get();
		}
		return this.reasonPhrase.get() + "##@@" + this.exceptionMessage.get();
	}

  /**
   * Appends a space and the text to this thread's phrase and returns the text's length, which
   * resetErrorMessage needs to cut it off again. Calls must pair up on the same thread: appending
   * "id1" returns 3, and reset then removes 4 characters.
   */
  public int changeErrorMessage(String errorMessage) {
    this.reasonPhrase.set(this.reasonPhrase.get() + " " + errorMessage);
    return errorMessage.length();
  }

  public void resetErrorMessage(int num) {
    this.reasonPhrase.set(this.reasonPhrase.get().substring(0, this.reasonPhrase.get().length() - num - 1));
  }

  public void putExceptionMessage(String exceptionMessage) {
    this.exceptionMessage.set(exceptionMessage);
  }

  @Override
  public String toString() {
    return this.value;
  }

  /**
   * Compares parsed values, so 4001 finds "04001". Several constants share a value (400, 404,
   * 04010), and the first one declared wins, so 400 gives NOTEXSIST_WORKFLOWID.
   */
  public static StreamingHttpStatus valueOf(int statusCode) {
    for (StreamingHttpStatus status : values()) {
      if (status.value() == statusCode) {
        return status;
      }
    }
    throw new IllegalArgumentException("No matching constant for [" + statusCode + "]");
  }
}
