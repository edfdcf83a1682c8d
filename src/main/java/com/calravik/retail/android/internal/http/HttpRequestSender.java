/*
 * Sends HTTP requests over HttpURLConnection and passes the results to callbacks. sendWithCallback
 * and sendTask each wrap execute in an AsyncTask that is started from the main looper. The
 * blocking network work runs in doInBackground, and the callback is called from onPostExecute.
 * execute builds the connection with fixed timeouts, a generated user-agent, optional basic auth
 * and an optional JSON body, then maps the outcome to an HttpResult. When performanceMetrics is
 * enabled, execute starts a Firebase HttpMetric keyed by the request, and each return path either
 * passes the request to finishHttpMetric or stops the stored metric itself.
 */
package com.calravik.retail.android.internal.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.location.PerformanceMetrics;
import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * A class encapsulating POST and GET requests.
 *
 */
public final class HttpRequestSender implements RequestSender {
  /**
   * Used only by buildUserAgent, to read the package name and version info.
   */
  private final Context context;
  /**
   * Fixed at 20 seconds here and at 10 seconds for connecting. execute multiplies both by 1000
   * because HttpURLConnection takes milliseconds, so they become 20000 and 10000.
   */
  private final int readTimeoutSeconds;
  private final int connectTimeoutSeconds;
  private final String clientId;
  /**
   * Sent unchanged in the x-plot-version header, but stripped to letters, digits and dots inside
   * the user-agent.
   */
  private final String plotVersion;
  /**
   * Its enabled flag gates metric creation, and its httpMetrics map carries each request's metric
   * from the start of execute to its end.
   */
  private final PerformanceMetrics performanceMetrics;

  public HttpRequestSender(Context context, String plotVersion, String clientId, PerformanceMetrics performanceMetrics) {
    this.context = context;
    this.readTimeoutSeconds = 20;
    this.connectTimeoutSeconds = 10;
    this.plotVersion = plotVersion;
    this.clientId = clientId;

    this.performanceMetrics = performanceMetrics;
  }

  /**
   * Callback-style HTTP request. The callback passed is called on success or failure of
   * the request.
   *
   * @param request  Parameters for the request.
   * @param callback Function to call on return of the request.
   * @param parser   Function to use for parsing the response body.
   * @param <T>      Type of the response body.
   */
  @Override
  public final <T> void sendWithCallback(
      final HttpRequest request,
      final ResponseCallback<T> callback,
      final BodyParser<T> parser) {
    runOnMainThread(new AsyncTask<Void, Void, HttpResult<T>>() {
      @Override
      protected HttpResult<T> doInBackground(Void... params) {
        return HttpRequestSender.this.execute(request, parser);
      }

      @Override
      protected void onPostExecute(HttpResult<T> result) {
        // execute marks a result successful only for a 2xx status, and it always attaches the
        // response then, so get() has a value here. Every failure result from execute has an empty
        // response and a set exception.
        if (result.success) {
          callback.onResponse(result.response.get());
        } else {
          callback.onFailure(result.response, result.exception);
        }
      }
    });
  }

  @Override
  public final void sendTask(final HttpRequest request, final StringCallback callback) {
    runOnMainThread(new AsyncTask<Void, Void, HttpResult<String>>() {
      @Override
      protected HttpResult<String> doInBackground(Void... params) {
        // Parsed as a String, then rewrapped as a StringResponse with the same status code, body
        // and headers before it reaches the callback.
        HttpResult<String> result = HttpRequestSender.this.execute(request, BodyParser.stringParser);

        if (result.response.isNone()) {
          return new HttpResult<>(result.success, NoneOption.<HttpResponse<String>>none(), result.exception);
        } else {
          final HttpResponse<String> stringResult = result.response.get();
          final StringResponse response =
              new StringResponse(stringResult.statusCode, stringResult.body, stringResult.headers);

          return new HttpResult<>(result.success, new SomeOption<>(response), result.exception);
        }
      }

      @Override
      protected void onPostExecute(HttpResult<String> result) {
        if (result.success) {
          callback.onResponse(result.response.get());
        } else {
          callback.onFailure(result.response, result.exception);
        }
      }
    });
  }

  /**
   * Posts the task to a Handler on the main looper, so AsyncTaskCompat.execute is called on the
   * main thread whichever thread called send. The request itself still runs on the task's
   * background thread.
   */
  private <Result> void runOnMainThread(final AsyncTask<Void, Void, Result> task) {
    final Looper mainLooper = Looper.getMainLooper();

    final Handler handler = new Handler(mainLooper);

    handler.post(new Runnable() {
      @Override
      public void run() {
        AsyncTaskCompat.execute(task, new Void[0]);

        handler.removeCallbacks(mainLooper.getThread());
      }
    });
  }

  /**
   * Builds clientId/version PlotAndroid/sdk (package; appVersion; versionCode). For example,
   * clientId shop, plotVersion 2.1.0-beta, SDK level 30, package com.example.app, versionName 1.2
   * (rc) and versionCode 45 give shop/2.1.0beta PlotAndroid/30 (com.example.app; 1.2rc; 45); the
   * hyphen is dropped from the plot version but kept in the app version.
   */
  private String buildUserAgent() {
    // no unwanted chars
    final String plotVersionWithoutSpecialChars = plotVersion.replaceAll("[^A-Za-z0-9.]", "");
    String integrationVersion =  clientId + "/" + plotVersionWithoutSpecialChars;
    String sdkVersion = "PlotAndroid/" + Build.VERSION.SDK_INT;

    String appName = null;
    String appVersion = null;
    String appBuildVersion;
    // If the package lookup throws, the build number becomes -1 and the name keeps whatever value
    // it had before the throw. A missing name or version falls back to unknown below.
    try {
      appName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
              appName, 0);
      appVersion = packageInfo.versionName;
      appBuildVersion = Integer.toString(packageInfo.versionCode);
    } catch (Exception e) {
      appBuildVersion = "-1";
    }

    if (appName == null) {
      appName = "unknown";
    }
    if (appVersion == null) {
      appVersion = "unknown";
    }

    // always allowed - '-', '.'. a-z. A-Z. 0-9.
    final String safeAppVersion = appVersion.replaceAll("[^A-Za-z0-9\\-.]", "");
    final String appClientString = appName + "; " + safeAppVersion + "; " + appBuildVersion;

    final String clientString = sdkVersion + " (" + appClientString + ")";

    return integrationVersion + " " + clientString;
  }

  /**
   * Blocking; it is called from doInBackground. It succeeds only for a 2xx status with a parsed
   * body. A failure to open the connection, a non-2xx status, or any exception while configuring,
   * sending, reading or parsing yields a failure result with an exception and no response.
   */
  final <T> HttpResult<T> execute(
      HttpRequest request,
      BodyParser<T> parser) {
    /**
     * START PERF MONITORING
     */
    try {
      // Errors in metric setup are swallowed so that monitoring does not stop the request.
      if (performanceMetrics.enabled) {
        HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request.uri.toURL(), request.method.name());
        metric.start();
        performanceMetrics.httpMetrics.put(request, metric);
      }
    } catch (Exception e) {
      // ignored
    }
    /**
     * END PERF MONITORING
     */

    HttpURLConnection connection;

    try {
      // A failure to open is handled on its own because connection would otherwise be unset for
      // the disconnect in the finally block below.
      connection = (HttpURLConnection) request.uri.toURL().openConnection();
    } catch (IOException e) {
      /**
       * START PERF MONITORING
       */
      performanceMetrics.finishHttpMetric(request, NoneOption.<HttpResponse>none());
      /**
       * END PERF MONITORING
       */

      return new HttpResult<>(false, NoneOption.<HttpResponse<T>>none(), new SomeOption<Exception>(e));
    }

    try {
      connection.setRequestMethod(request.method.toString());

      connection.setReadTimeout(readTimeoutSeconds * 1000);
      connection.setConnectTimeout(connectTimeoutSeconds * 1000);

      // These defaults are set before the request's own headers, so a request header with the same
      // key replaces them.
      connection.setRequestProperty("user-agent", buildUserAgent());
      connection.setRequestProperty("x-plot-version", this.plotVersion);

      try {
        // Disable keep-alive
        connection.setRequestProperty("connection", "close");
      } catch (Exception ignored) {
        // ignored
      }

      for (Map.Entry<String, String> header : request.headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }

      // Basic auth encodes username:password as UTF-8 and then as Base64 with NO_WRAP, so no
      // newline ends up inside the header value.
      if (!request.credentials.isNone()) {
        String authString = request.credentials.get().username + ":" + request.credentials.get().password;
        String authStringEnc = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + authStringEnc);
      }

      // A body is always sent as UTF-8 JSON. Fixed-length streaming declares the byte count, not
      // the character count, so multi-byte text still matches the declared length.
      if (!request.body.isNone()) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/json");

        byte[] outputBytes = request.body.get().getBytes("UTF-8");

        connection.setFixedLengthStreamingMode(outputBytes.length);

        OutputStream outputStream = connection.getOutputStream();

        outputStream.write(outputBytes);
      }

      final int responseCode = connection.getResponseCode();
      final Map<String, List<String>> headers = connection.getHeaderFields();

      // Only 200 to 299 counts as success; every other status that reaches here takes the error
      // branch.
      if (responseCode >= 200 && responseCode < 300) {
        final InputStream inputStream = connection.getInputStream();

        // If the parser throws, the outer catch turns that into a failure result.
        HttpResponse<T> r = new HttpResponse<>(responseCode, parser.parse(inputStream), headers);

        /**
         * START PERF MONITORING
         */
        performanceMetrics.finishHttpMetric(request, new SomeOption<>(r));
        /**
         * END PERF MONITORING
         */

        return new HttpResult<>(true, new SomeOption<>(r), NoneOption.<Exception>none());
      } else {
        // Attempt to get as much of the error response as possible.
        final InputStream errorStream = connection.getErrorStream();

        final String plotErrorCode = connection.getHeaderField("X-Plot-ErrorCode");
        final String plotErrorMessage = connection.getHeaderField("X-Plot-ErrorMessage");

        String errorInfo;
        // The server's error headers are used only when both are present; otherwise the message
        // names the status, e.g. HTTP code: 404.
        if (plotErrorCode != null && plotErrorMessage != null) {
          errorInfo = "Plot error: " + plotErrorCode + " - " + plotErrorMessage;
        } else {
          errorInfo = "HTTP code: " + connection.getResponseCode();
        }

        String errorBody = StringParser.instance.parse(errorStream);

        // At most 1024 characters of the error body go into the exception message, so a
        // 5000-character page keeps its first 1024.
        if (errorBody.length() > 1024) {
          errorBody = errorBody.substring(0, 1024);
        }

        Exception exception = new HttpException(errorInfo + "\n" + errorBody);

        /**
         * START PERF MONITORING
         */
        try {
          // Here the metric is stopped directly so it can record the status code and the exception
          // message. Removing it from the map means a later lookup for this request finds nothing.
          if (performanceMetrics.enabled) {
            HttpMetric metric = performanceMetrics.httpMetrics.remove(request);
            if (metric != null) {
              metric.setHttpResponseCode(responseCode);
              metric.putAttribute("exception", exception.getMessage());
              metric.stop();
            }
          }
        } catch (Exception e) {
          // ignored
        }
      /**
       * END PERF MONITORING
       */

        return new HttpResult<>(false, NoneOption.<HttpResponse<T>>none(), new SomeOption<>(exception));
      }
    } catch (Exception e) {
      /**
       * START PERF MONITORING
       */
      performanceMetrics.finishHttpMetric(request, NoneOption.<HttpResponse>none());
      /**
       * END PERF MONITORING
       */

      return new HttpResult<>(false, NoneOption.<HttpResponse<T>>none(), new SomeOption<>(e));
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Holds either a successful response or a failure exception. Because the constructor rejects a
   * failure without an exception, onFailure callers can rely on the exception being set.
   */
  protected final static class HttpResult<T> {
    public final boolean success;
    public final Option<HttpResponse<T>> response;
    public final Option<Exception> exception;

    private HttpResult(boolean success, Option<HttpResponse<T>> response, Option<Exception> exception) {
      if (!success && exception.isNone()) {
        throw new IllegalArgumentException("Exception must be set on failure");
      }

      this.success = success;
      this.response = response;
      this.exception = exception;
    }
  }
}
