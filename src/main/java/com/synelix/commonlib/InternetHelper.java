/*
 * Sends JSON requests through Volley to a commonlib API and hands each reply to a callback the
 * caller supplies. Each nested task captures its endpoint from apiUrl when it is constructed. Its
 * execute method then builds a JsonObjectRequest and queues it through MySingleton. The reply
 * arrives later in the response listener, which forwards it to the task's delegate, while failures
 * are only logged. GetIAAWithIdTask sends a GET with the ID and device details in the URL;
 * Register, GetIaaInfoTask, GetConfig and ActionLog POST a JSON body the caller builds; ActionLog
 * and UrlClickTask discard replies.
 */
package com.synelix.commonlib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class InternetHelper {

    /** The commonlib API's address for a path; the setting commonlib.api.url overrides its base. */
    private static String apiUrl(String path) {
        // The property is read on each call, but every task stores its URL in a field at
        // construction, so setting the property only affects tasks created afterwards. The path is
        // appended directly with no separator added, so the base must end in a slash for
        // client/register to form a proper path.
        return System.getProperty("commonlib.api.url", "https://commonlib-api.example/prod/") + path;
    }

    /**
     * Fetches one record by numeric ID with a GET request and passes the reply to processIaa.
     */
    public static class GetIAAWithIdTask {
        public interface AsyncResponse {
            /**
              * Called when the IAA request for a given ID succeeds.
              * @param jsonResponse JSONObject returned by the server.
            */
            void processIaa(JSONObject jsonResponse);
        }

        /**
         * The trailing slash is needed because execute appends the ID right after it;
         * GetIaaInfoTask's endpoint has none and sends its query in a POST body instead.
         */
        private final String systemUrl = apiUrl("client/getiaa/");
        /**
         * The listener reads this field when the reply arrives, not when execute runs, so
         * replacing it afterwards redirects a pending reply.
         */
        public AsyncResponse delegate = null;

        public GetIAAWithIdTask(AsyncResponse response) {
            delegate = response;
        }

        /**
         * Returns as soon as the request is queued; the delegate is called later, once per
         * successful reply.
         */
        public void execute(Context context, int IAAId) {
            // The device's ANDROID_ID and the app's package name identify the caller to the server
            // and are inserted into the query string as they are.
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String appId = context.getPackageName();
            // Set the URL, so we can request data from the website
            String urlString = systemUrl+IAAId+"?uuid="+android_id+"&appId="+appId;

            // Without a body argument, this constructor sends a GET. Example: IAAId 42 gives the
            // base plus client/getiaa/42?uuid=<device id>&appId=<package name>.
            JsonObjectRequest request = new JsonObjectRequest(urlString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Process the JSON

                    if (delegate != null) {
                        delegate.processIaa(response);
                    } else {
                        // With no delegate set, the reply is discarded and only a log line
                        // remains.
                        Log.e("CommonLib", "GetIAAWithIdTask: null JSON response.");
                    }

                }
            }, new Response.ErrorListener() {
                // Network, HTTP and parse failures end here, and the delegate is never called, so
                // callers receive no failure signal.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle Error
                    Log.e("TAG", error.getMessage(), error);
                }
            });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);

        }
    }

    /**
     * POSTs a JSON body the caller builds to client/register and forwards the reply to
     * processCallBack; the request follows the same queue-and-callback flow as GetIAAWithIdTask.
     */
    public static class Register {
        public interface AsyncResponse {
            /**
              * Called when register action is done.
              * @param jsonResponse JSON Object returned by the server.
            */
            void processCallBack(JSONObject jsonResponse);
        }

        private final String systemUrl = apiUrl("client/register");
        public AsyncResponse delegate = null;

        public Register(AsyncResponse response) {
            delegate = response;
        }

        public void execute(Context context, JSONObject JSONParam) {

            // The body is sent exactly as given; this class adds no fields of its own.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, systemUrl, JSONParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Process the JSON

                    if (delegate != null) {
                        delegate.processCallBack(response);
                    } else {
                        Log.e("CommonLib", "Register: null JSON response.");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle Error
                    Log.e("TAG", error.getMessage(), error);
                }
            });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Unlike GetIAAWithIdTask, this sends its query as a POST body to the endpoint without the
     * trailing slash and adds no device details.
     */
    public static class GetIaaInfoTask {
        public interface AsyncResponse {
            /**
              * Called when getIaaInfo action is done.
              * @param jsonResponse JSON Object returned by the server.
            */
            void processIaaInfo(JSONObject jsonResponse);
        }

        private final String systemUrl = apiUrl("client/getiaa");
        public AsyncResponse delegate = null;

        public GetIaaInfoTask(AsyncResponse response) {
            delegate = response;
        }

        public void execute(Context context, JSONObject JSONParam) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, systemUrl, JSONParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Process the JSON

                    if (delegate != null) {
                        delegate.processIaaInfo(response);
                    } else {
                        Log.e("CommonLib", "GetIaaInfoTask: null JSON response.");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle Error
                    Log.e("TAG", error.getMessage(), error);
                }
            });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Fire-and-forget: the success listener is empty, so the reply is ignored and only errors
     * reach the log.
     */
    public static class ActionLog {
        private final String systemUrl = apiUrl("iaastatistics/actionlog");

        public ActionLog() {

        }

        public void execute(Context context, JSONObject JSONParam) {

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, systemUrl, JSONParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle Error
                    Log.e("TAG", error.getMessage(), error);
                }
            });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Issues a GET to an address the caller gives, only so the request is made; it passes no
     * listeners, so neither the reply nor any error is handled here.
     */
    public static class UrlClickTask {
        private final String HTTP_HEADER_NAME = "User-Agent";
        private final String HTTP_HEADER_VALUE = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";

        /**
         * Set once per instance, so every execute call on the same task requests the same address.
         */
        private final String APP_DOWNLOAD_URL;

        public UrlClickTask(String googlUrlString) {
            APP_DOWNLOAD_URL = googlUrlString;
        }

        public void execute(Context context) {

            JsonObjectRequest request = new JsonObjectRequest(APP_DOWNLOAD_URL, null, null);

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);

        }
    }

    /**
     * Follows the same flow as Register, with replies going to processConfig.
     */
    public static class GetConfig {
        public interface AsyncResponse {

            /**
              * Called when the config request succeeds.
              * @param jsonResponse JSON Object returned by the server.
            */
            void processConfig(JSONObject jsonResponse);
        }

        private final String systemUrl = apiUrl("client/getconfig");
        public AsyncResponse delegate = null;

        public GetConfig(AsyncResponse response) {
            delegate = response;
        }

        public void execute(Context context, JSONObject JSONParam) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, systemUrl, JSONParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Process the JSON

                    if (delegate != null) {
                        delegate.processConfig(response);
                    } else {
                        Log.e("CommonLib", "GetConfig: null JSON response.");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle Error
                    Log.e("TAG", error.getMessage(), error);
                }
            });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(context).addToRequestQueue(request);
        }

    }
}
