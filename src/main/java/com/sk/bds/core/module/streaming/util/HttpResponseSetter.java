/*
 * Turns a failed event bus reply into a JSON error body, taking statusCode from the failure code
 * and text parts split from the message.
 */
package com.sk.bds.core.module.streaming.util;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

public class HttpResponseSetter {

	public JsonObject HttpResponseSet(ReplyException result) {
    // Limit -1 keeps trailing empty parts, so "04010##@@Log is empty.##@@" still splits into
    // three: sub error code, message and an empty exception message.
    String[] errordetail = result.getMessage().split("##@@", -1);
    JsonObject errorMsg = new JsonObject();
    errorMsg.put("statusCode", result.failureCode());

    // message and exception message only
    if (errordetail.length == 2) {
	    errorMsg.put("message", errordetail[0]);
	    errorMsg.put("exceptionMessage", errordetail[1]);
    }
    // message only
    else if (errordetail.length == 1) {
	    errorMsg.put("message", errordetail[0]);
    }
    // sub error code, message and exception message
    else {
    	errorMsg.put("subErrorCode", errordetail[0]);
    	errorMsg.put("message", errordetail[1]);
	    errorMsg.put("exceptionMessage", errordetail[2]);
    }

    return errorMsg;
  }
}
