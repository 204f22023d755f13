package com.zenlafen.app.webservice;

import org.json.JSONObject;

/**
 * Receives the result of one WebUtilsServices request. At most one method fires, and sometimes
 * none.
 */
public interface GetResponseWebServicesListener {
    void getResponse(JSONObject resp);
    void getFailure(Throwable t);
}
