/*
 * Gives Lua a module with request and cancel functions, which perform HTTP calls through OkHttp.
 * invoke registers the module under the name passed from Lua. request builds a call from its Lua
 * arguments, tags it with a random UUID, queues it and returns the UUID at once. Results and
 * optional download progress arrive later as "networkRequest" event tables, which are sent to the
 * Lua listener through the runtime's task queue. cancel finds calls by that UUID tag in the shared
 * client's dispatcher, and onStop cancels every queued and running call.
 */
package plugin.tpnnetworking;

import android.content.Intent;

import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, TPNActivityListener {
    /**
     * The single client behind every request. Its dispatcher is what cancel and onStop search.
     */
    private OkHttpClient sharedClient;

    public LuaLoader() {
        // Registers for activity events so that onStop can cancel outstanding calls.
        TPNEnvironment.registerActivityListeners(this);

        sharedClient = new OkHttpClient.Builder()
                .addInterceptor(new RedirectInterceptor())
                .build();
    }

    @Override
    public int invoke(LuaState L) {
        // Registers request and cancel in a table named by Lua argument 1.
        L.register(L.checkString(1), new NamedJavaFunction[]{
                new JF("request", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return request(L); }
                }),
                new JF("cancel", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return cancel(L); }
                }),
        });

        return 1;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // OkHttp reports a cancelled call through onFailure. Each call cancelled here therefore
        // still reaches Lua as an ended error event with status -1.
        sharedClient.dispatcher().cancelAll();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Pairs a name with a function so that register can key each entry by getName.
     */
    private class JF implements NamedJavaFunction {
        String name; JavaFunction f;

        JF(String name, JavaFunction f) {
            this.name = name; this.f = f;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int invoke(LuaState L) {
            return f.invoke(L);
        }
    }

    /*-------------------------------------------------------------------------- */

    private int request(final LuaState L) {
        OkHttpClient client = sharedClient;

        // The UUID is both the call's tag and the handle returned to Lua. cancel later uses it for
        // matching.
        final UUID requestUUID = UUID.randomUUID();

        final String url = L.checkString(1);
        final String method = L.checkString(2);
        // The proxy keeps a reference to the Lua listener, so it can be called from tasks
        // dispatched after this function has returned.
        final LuaValueProxy listener = L.getProxy(3);

        HashMap<String, String> headers = new HashMap<>();
        RequestBody body = null;

        // The options table is optional. Without it the call has no headers, no body and no
        // progress events.
        if (L.isTable(4)) {
            L.getField(4, "headers");
            // The pop sits outside the if, so it removes the pushed field whether or not it was
            // nil, which keeps the stack balanced.
            if (!L.isNil(-1)) headers = LuaTools.checkStringKeysMap(L, -1, String.class); L.pop(1);

            // A body is read only for methods that permit one, so a body given with GET is
            // ignored.
            if (HttpMethod.permitsRequestBody(method)) {
                L.getField(4, "body");
                if (!L.isNil(-1)) {
                    body = RequestBody.create(MediaType.parse(""), L.checkString(-1));
                }
                L.pop(1);
            }

            L.getField(4, "progress");
            // Only the exact string "download" turns on progress events. Any other value is
            // ignored.
            if (!L.isNil(-1) && L.checkString(-1).equals("download")) {
                final ProgressListener progressListener = new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        dispatchProgressCallback(listener, requestUUID,
                                contentLength,
                                bytesRead);
                    }
                };

                // newBuilder makes a client that shares the dispatcher with sharedClient, so
                // cancel and onStop still reach calls made through it. The network interceptor
                // wraps each response body in a byte-counting body.
                client = sharedClient.newBuilder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Response originalResponse = chain.proceed(chain.request());
                                return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                            }
                        })
                        .build();
            }
            // Pops the progress field, which was pushed whether or not it was nil.
            L.pop(1);
        }

        // Methods that require a body, such as POST, get an empty one when Lua gave none.
        if (body == null && HttpMethod.requiresRequestBody(method)) body = RequestBody.create(null, new byte[0]);

        final Request request = new Request.Builder()
                .url(url)
                .method(method, body)
                .headers(Headers.of(headers))
                .tag(requestUUID)
                .build();

        // The callbacks run on OkHttp threads, and both paths end by handing an "ended" event to
        // dispatchCallback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure or a cancellation reports status -1 with empty headers and
                // an empty response.
                dispatchCallback(listener, true, "ended", requestUUID,
                        -1, url, new HashMap<String, String>(), new byte[0]);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HashMap<String, String> responseHeaders = new HashMap<>();
                // header(name) returns the last value, so a header that repeats keeps only one
                // value.
                for (String name : response.headers().names()) responseHeaders.put(name, response.header(name));
                try {
                    // Any status outside 2xx sets isError, while the body is still passed along. A
                    // 404, for example, gives isError true together with its page bytes.
                    dispatchCallback(listener, !response.isSuccessful(), "ended", requestUUID,
                            response.code(), url, responseHeaders, response.body().bytes());
                } catch (IOException e) {
                    dispatchCallback(listener, true, "ended", requestUUID,
                            response.code(), url, responseHeaders, "Could not get response body".getBytes());
                }
            }
        });

        // Pushes the UUID as the single return value so that Lua can pass it to cancel.
        L.pushJavaObject(requestUUID);

        return 1;
    }

    private int cancel(final LuaState L) {
        // Raises a Lua error if argument 1 is not a UUID returned by request.
        final UUID requestId = L.checkJavaObject(1, UUID.class);

        // Queued and running calls are both searched, because a call can be in either list when
        // cancel runs.
        for (Call call : sharedClient.dispatcher().queuedCalls()) {
            if (requestId.equals(call.request().tag())) call.cancel();
        }

        for (Call call : sharedClient.dispatcher().runningCalls()) {
            if (requestId.equals(call.request().tag())) call.cancel();
        }

        return 0;
    }

    /**
     * Dispatches the request's end event to the Lua listener through the runtime's task queue.
     */
    private void dispatchCallback(final LuaValueProxy listener, final boolean isError,
                                  final String phase, final UUID requestId,
                                  final double statusCode, final String url,
                                  final HashMap<String, String> headers,
                                  final byte[] response) {
        // The task runs later on the runtime's Lua state, not on the network thread. The listener
        // is pushed first and the event table above it, so call(1, 0) invokes the listener with
        // one argument and drops any results.
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                // Push listener function onto the stack
                LuaState L = runtime.getLuaState();

                L.pushJavaObject(listener);

                // Set up the event table
                L.newTable();

                // ---- event.isError
                L.pushBoolean(isError);
                L.setField(-2, "isError");

                // ---- event.name
                L.pushString("networkRequest");
                L.setField(-2, "name");

                // ---- event.phase
                L.pushString(phase);
                L.setField(-2, "phase");

                // ---- event.requestId
                L.pushJavaObject(requestId);
                L.setField(-2, "requestId");

                // ---- event.status
                L.pushNumber(statusCode);
                L.setField(-2, "status");

                // ---- event.url
                L.pushString(url);
                L.setField(-2, "url");

                // ---- event.responseHeaders
                L.newTable();
                // Each header becomes a string field of the nested table. The key is the header
                // name.
                for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                    L.pushString(headerEntry.getValue());
                    L.setField(-2, headerEntry.getKey());
                }
                L.setField(-2, "responseHeaders");

                // ---- event.responseType
                L.pushString("text");
                L.setField(-2, "responseType");

                // ---- event.response
                L.pushBytes(response);
                L.setField(-2, "response");

                L.call(1, 0);
            }
        });
    }

    /**
     * bytesEstimated comes from the body's contentLength, which OkHttp reports as -1 when the
     * length is unknown.
     */
    private void dispatchProgressCallback(final LuaValueProxy listener, final UUID requestId,
                                          final double bytesEstimated,
                                          final double bytesTransferred) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                // Push listener function onto the stack
                LuaState L = runtime.getLuaState();

                L.pushJavaObject(listener);

                // Set up the event table
                L.newTable();

                // ---- event.name
                L.pushString("networkRequest");
                L.setField(-2, "name");

                // ---- event.phase
                L.pushString("progress");
                L.setField(-2, "phase");

                // ---- event.requestId
                L.pushJavaObject(requestId);
                L.setField(-2, "requestId");

                // ---- event.bytesEstimated
                L.pushNumber(bytesEstimated);
                L.setField(-2, "bytesEstimated");

                // ---- event.bytesTransferred
                L.pushNumber(bytesTransferred);
                L.setField(-2, "bytesTransferred");

                // Calls the listener with the progress table as its only argument and keeps no
                // results.
                L.call(1, 0);
            }
        });
    }

    /*-------------------------------------------------------------------------- */

    interface ProgressListener {
        /**
         * done is true on the final call, when the source reports end of stream.
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Counts bytes as the caller reads the response body and reports the running total after each
     * read.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created lazily and cached, so repeated source() calls share one stream and one
            // running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // The -1 end marker is not added to the total. For example, reads of 100, 100
                    // and 100 followed by -1 report 100, 200, 300 and then 300 again with done
                    // true.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
