/*
 * Sends HTTP requests through a Volley RequestQueue taken once, in the constructor, from
 * VolleyRequestQueue.getInstance(context). Four senders cover a plain GET read as a string, a GET
 * read as JSON with caller-supplied headers, a form POST read as a string, and a JSON-body POST
 * read as JSON. Each only builds a request and enqueues it, so it returns at once and the outcome
 * arrives later through the listeners. A null error listener is replaced by one that passes the
 * failure and the caller's code to errorResponse, which builds a readable message from the error
 * type or HTTP status and logs it.
 */
package com.zenrolio.rope.http;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.zenrolio.rope.utils.IMLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyHelper {
    private RequestQueue mRequestQueue;

    /**
     * Base address of the app's server: the system property rope.server.url when set (runs and
     * tests point it at the local stand-in), else the production address. Read on every call.
     */
    public static String serverUrl() {
        return System.getProperty("rope.server.url", "http://203.0.113.10:2000");
    }

    public VolleyHelper(final Context context) {
        VolleyRequestQueue queue = VolleyRequestQueue.getInstance(context);
        mRequestQueue = queue.getRequestQueue();
    }

    /**
     * GET whose body is handed to successListener as a String; the url must already carry any
     * query string, because no params are added. The request keeps Volley's default retry policy,
     * unlike the two POST senders.
     */
    public void sendRequest(final String code, final String url, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                successListener, errorListener == null ? new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(code, error);
            }
        } : errorListener);

        mRequestQueue.add(stringRequest);
    }

    /**
     * JSON GET with no request body (the null argument). The caller's headers map is sent as is.
     */
    public void sendRequestGET(final String code, final String url, final Map<String, String> headers, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener == null ? new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(code, error);
            }
        } : errorListener) {
            // Volley calls this when it runs the request, and may call it again on a retry, so the
            // log lines can repeat for one request.
            @Override
            public Map<String, String> getHeaders()  {
                Log.e("test", "headers = " + (headers == null ? null : headers.keySet()));
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< headers >>>>>>>>>>>>>>>>>>>>>>>>>>>");
                IMLog.d("Input headers = " + (headers == null ? null : headers.keySet()));
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< headers >>>>>>>>>>>>>>>>>>>>>>>>>>>");
                return headers;
            }
        };

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Form POST: the dataParams map becomes the request body, and the response is returned as a
     * String.
     */
    public void sendRequest(final String code, String url, final Map<String, String> dataParams, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, successListener, errorListener == null ? new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<onErrorResponse>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                IMLog.d("error = " + error);
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<onErrorResponse>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                errorResponse(code, error);
            }
        } : errorListener) {
            // Volley reads this when it builds the POST body, URL-encoding each key and value as
            // form fields; returning null sends no body.
            @Override
            protected Map<String, String> getParams() {
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<data params>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                IMLog.d("Input params = " + (dataParams == null ? null : dataParams.keySet()));
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<data params>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                return dataParams;
            }
        };

        // 타임아웃을 200초로 설정한다.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000 * 10, // 타임 아웃 설정
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, // 재시도 횟수
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // 백오프 배수

        // The retry policy is set before the request is enqueued so the dispatcher uses it. With
        // Volley's default of one retry and a backoff multiplier of 1, the retry's timeout grows
        // to 200000 + 200000 × 1 = 400000 ms. A failure can therefore take about 600 s to reach
        // the error listener.
        mRequestQueue.add(stringRequest);
    }

    /**
     * JSON POST: dataParams is serialised as the request body, and the reply must parse as a
     * JSONObject, or the error listener is called instead.
     */
    public void sendJsonObjectRequest(final String code, String url, JSONObject dataParams, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        Log.e("test", "Json data params = " + (dataParams == null ? null : dataParams.names()));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, dataParams, successListener, errorListener == null ? new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(code, error);
            }
        } : errorListener) {
            // Builds a new empty map on every call, so no custom headers are added; the JSON
            // content type comes from JsonObjectRequest's body content type, not from this map.
            @Override
            public Map<String, String> getHeaders()  {
                HashMap<String, String> headers = new HashMap<>();
                Log.e("test", "headers = " + headers);
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< headers >>>>>>>>>>>>>>>>>>>>>>>>>>>");
                IMLog.d("Input headers = " + headers);
                IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< headers >>>>>>>>>>>>>>>>>>>>>>>>>>>");
                return headers;
            }
        };
        // 타임아웃을 200초로 설정한다.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000 * 10, // 타임 아웃 설정
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, // 재시도 횟수
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // 백오프 배수

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Picks a message in two stages. With no HTTP response, only an exact TimeoutError or
     * NoConnectionError class match changes it, because getClass().equals ignores subclasses. With
     * a response, the body must parse as JSON; for example, a 401 with message "Token expired"
     * gives "Token expired Please login again". An empty message gives a leading space, and other
     * codes keep "Unknown error". The message is only logged, and callers get nothing back.
     */
    public void errorResponse(final String code, VolleyError error) {
        final NetworkResponse networkResponse = error.networkResponse;
        String errorMessage = "Unknown error";
        IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<errorMessage>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        if (networkResponse == null) {
            if ( error.getClass().equals( TimeoutError.class ) ) {
                errorMessage = "Request timeout";
            } else if ( error.getClass().equals( NoConnectionError.class ) ) {
                errorMessage = "Failed to connect server";
            }
        } else {
            // Decodes the body with the platform default charset.
            String result = new String(networkResponse.data);
            try {
                JSONObject response = new JSONObject(result);
                String status = response.optString("status");
                String message = response.optString("message");

                IMLog.d("Error Status = " + status);
                IMLog.d("Error Message = " + message);

                // The status checks sit inside the try, so a non-JSON body keeps "Unknown error"
                // even for a 404.
                if (networkResponse.statusCode == 404) {
                    errorMessage = "Resource not found";
                } else if (networkResponse.statusCode == 401) {
                    errorMessage = message + " Please login again";
                } else if (networkResponse.statusCode == 400) {
                    errorMessage = message + " Check your inputs";
                } else if (networkResponse.statusCode == 500) {
                    errorMessage = message + " Something is getting wrong";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        IMLog.d("errorMessage = " + errorMessage);
        IMLog.d("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<errorMessage>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        error.printStackTrace();
    }


}
