/*
 * Volley request whose response body is a zlib-compressed JSON object. parseNetworkResponse runs
 * on Volley's network thread, inflates and parses the body and attaches the cache headers, turning
 * any failure into a ParseError. Volley then hands the object or the error to the listeners given
 * to the constructor.
 */
package com.dordafen.metro;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class InflatedJsonRequest extends Request<JSONObject> {

    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private final Response.Listener<JSONObject> listener;
    /**
     * Always null, so getHeaders falls back to Volley's default headers.
     */
    private final Map<String, String> headers = null;

    public InflatedJsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        // With the default backoff multiplier, each retry's timeout grows by its current value: 55
        // s, then 110 s, then 220 s.
        setRetryPolicy(new DefaultRetryPolicy(55000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //55 s timeout, 5 retries
    }

    private final Response.ErrorListener errorListener;

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        super.parseNetworkError(volleyError);
        return volleyError;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // the response body is zlib-compressed JSON
        try {
            JSONObject jsonObject = null;
            InputStream netIn = new ByteArrayInputStream(response.data);
            // InflaterInputStream with the default Inflater expects a zlib header, so a raw
            // deflate or gzip body fails here and ends as a ParseError.
            InflaterInputStream in = new InflaterInputStream(netIn);

            // The buffer grows past its initial 8 KB as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8*1024);

            final byte[] buffer = new byte[8 * 1024];
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                System.out.println(e.toString());
                e.printStackTrace();
                return Response.error(new ParseError(e));
            } finally {
                in.close();
            }

            String sResponse = baos.toString("UTF-8");
            try {
                jsonObject = new JSONObject(sResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }

            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            // Reached for any other failure, such as a failing close, so the method always returns
            // a Response.
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Calls the stored listener directly.
        errorListener.onErrorResponse(error);
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers == null ? super.getHeaders() : headers;
    }

}
