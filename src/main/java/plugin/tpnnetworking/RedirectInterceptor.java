package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows a 307/308 redirect of a request that OkHttp leaves unfollowed (one with a body),
 * keeping its method, headers and body; credentials are not sent on to another host.
 */
class RedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // The Location may be relative; it is resolved against the URL that gave this response.
        String location = response.header("Location");
        // If the Location cannot be resolved, url is null and the response is returned as it came.
        HttpUrl url = location == null ? null : response.request().url().resolve(location);
        if ((response.code() == 307 || response.code() == 308) && url != null) {
            // Closed before the second request, so the first response's connection is released.
            response.close();
            // newBuilder keeps the method, headers and body of the original request.
            Request.Builder redirect = request.newBuilder().url(url);
            // Authorization is sent only to the host it was first meant for.
            if (!url.host().equals(request.url().host())) redirect.removeHeader("Authorization");
            return chain.proceed(redirect.build());
        }

        return response;
    }
}
