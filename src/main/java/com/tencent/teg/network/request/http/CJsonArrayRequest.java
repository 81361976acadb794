package com.tencent.teg.network.request.http;

import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A request for retrieving a {@link JSONArray} response body at a given URL.
 * */
public class CJsonArrayRequest extends CJsonRequest<JSONArray> {

    /**
     * Creates a new request.
     * @param url URL to fetch the JSON at
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public CJsonArrayRequest(String url, Listener<JSONArray> listener,
                             ErrorListener errorListener) {
        // Method 0 with a null request body. The retry rule is set after CJsonRequest's
        // constructor has returned.
        super(0, url, null, listener, errorListener);
        this.setRetryRule(new CDefaultRetryRule());
    }

    @Override
    public CResponse<JSONArray> parseNetworkResponse(CNetworkResponse response) {
        try {
            // The charset comes from the response headers through HttpHeaderParser.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return CResponse.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return CResponse.error(new NParseError(e));
        } catch (JSONException je) {
            return CResponse.error(new NParseError(je));
        }
    }
}
