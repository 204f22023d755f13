package com.zenlafen.app.webservice;

import org.json.JSONObject;

/**
 * Receives the result of one WebUtilsServices request. Exactly one method fires for a handled
 * type, and none for any other type.
 */
public interface GetResponseWebServicesListener {
    void getResponse(JSONObject resp);
    void getFailure(Throwable t);
}
