/*
 * Sends HTTPS GET and POST requests restricted to TLS 1.2 and returns the body as a string, or
 * opens a GET stream for the caller to read. Each request first applies the caller's headers, then
 * a fixed set of authentication headers. Those are built once per instance from the app id, app
 * key, api key, device id and user id. Because setRequestProperty replaces a value, a default
 * header overrides a caller header with the same name. responseCode keeps the status of the
 * instance's latest request. Failures are swallowed: the string methods return "" and openStream
 * returns null.
 */
package velverix.http;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utils.DeviceUtils;

/**
 * This handler is a simple http request handler using urlConnection for get and
 * post requests, contains a stream requesting method too.
 **/
public class HttpRequestHandler {

	private static String TAG = "HttpRequestHandler";
	public static boolean debugEnabled = false;
	/**
	 * Not reset at the start of a request, so a request that fails before receiving a status
	 * leaves the previous request's code, or 0, in place.
	 */
	private int responseCode = 0;

	/**
	 * sets the debug enabled field
	 * 
	 * @param debugEnabled
	 * @see {@link #debugEnabled}
	 */
	public static void setDebugEnabled(boolean debugEnabled) {
		HttpRequestHandler.debugEnabled = debugEnabled;
	}

	private Context context = null;
	HashMap<String, String> defaultHeaders = null;

	public HttpRequestHandler(Context context) {
		this.context = context;
		initDefaultHeaders();
	}

	private void initDefaultHeaders() {

		// Builds the defaults only once; later calls keep the existing map.
		if (defaultHeaders != null && defaultHeaders.size() > 0) {
			return;
		}
		defaultHeaders = new HashMap<String, String>();
		// The values come from the SDK configuration and the stored user id, so they are fixed for
		// the life of this instance.
		ContextSdk sdk = new ContextSdk(context);
		defaultHeaders.put("X-AppICE-Auth-AppID", sdk.getAppId());
		defaultHeaders.put("X-AppICE-Auth-AppKey", sdk.getAppKey());
		defaultHeaders.put("X-AppICE-Auth-ApiKey", sdk.getApiKey());
		defaultHeaders.put("X-AppICE-Auth-DeviceId", sdk.getDeviceId());
		defaultHeaders.put("X-AppICE-Auth-UserId", Api.getUserId(context));
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * connects to the given url using get method and returns stream for
	 * reading. This method is for reading a binary data
	 * 
	 * @param url
	 *            for the request.
	 * @return stream for reading, and null on failure
	 */
	public InputStream openStream(String url, HashMap<String, String> headers) {

		HttpsURLConnection httpConn = null;
		InputStream is = null;
		try {
			DeviceUtils.debugLog("Nimbus StreamRequest : " + url);
			URL remoteUrl = new URL(url);
			// A new TLS 1.2 context is made for each request; null managers make init use the
			// platform's default key and trust managers.
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
			sslcontext.init(null, null, new SecureRandom());
			httpConn = (HttpsURLConnection) remoteUrl.openConnection();
			httpConn.setSSLSocketFactory(sslcontext.getSocketFactory());
			httpConn.setRequestMethod("GET");

			if (headers != null && headers.size() > 0) {
				Set<String> headerKeys = headers.keySet();
				if (headerKeys != null && headerKeys.size() > 0) {
					for (String key : headerKeys) {
						httpConn.setRequestProperty(key, headers.get(key));
					}
				}
			}

			// Applied after the caller's headers, so on a name clash the default value is the one
			// sent.
			try {
				if (defaultHeaders != null && defaultHeaders.size() > 0) {
					Set<String> headerKeys = defaultHeaders.keySet();
					if (headerKeys != null && headerKeys.size() > 0) {
						for (String key : headerKeys) {
							httpConn.setRequestProperty(key,
									defaultHeaders.get(key));
						}
					}
				}
			} catch (Exception ex) {

			}

			// Reading the status sends the request. For an error status getInputStream throws,
			// leaving is null so the connection is disconnected below, while the status code stays
			// recorded.
			responseCode = httpConn.getResponseCode();
			is = httpConn.getInputStream();
		} catch (Exception e) {
		} finally {
			// the caller reads the stream: only a failed request is disconnected here
			if (httpConn != null && is == null) {
				try {
					httpConn.disconnect();
				} catch (Exception ex) {
				}
			}
		}

		DeviceUtils.debugLog("Nimbus StreamResponse : StatusCode: "
				+ responseCode);
		// On success the connection stays open and the caller owns the stream and must close it.
		return is;
	}

	/**
	 * Posts data to the given url
	 * 
	 * @param urlPath
	 *            location of the server to post data
	 * @param postData
	 *            the posting data as string
	 * 
	 * @return returns the string response from server
	 */
	public String post(String urlPath, String postData,
			HashMap<String, String> headers) {

		BufferedReader reader = null;
		HttpsURLConnection connection = null;
		InputStream is = null;
		StringBuffer sb = new StringBuffer("");
		String line = "";
		String responseStr = "";
		try {
			// A null postData throws here, before any connection is opened, and the method returns
			// "".
			DeviceUtils.debugLog("Nimbus PostRequest : " + urlPath
					+ " , PostData : " + postData.length());

			URL url = new URL(urlPath);

			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
			sslcontext.init(null, null, new SecureRandom());
			connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslcontext.getSocketFactory());
			connection.setRequestMethod("POST");

			if (headers != null && headers.size() > 0) {
				Set<String> headerKeys = headers.keySet();
				if (headerKeys != null && headerKeys.size() > 0) {
					for (String key : headerKeys) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}
			}

			try {
				if (defaultHeaders != null && defaultHeaders.size() > 0) {
					Set<String> headerKeys = defaultHeaders.keySet();
					if (headerKeys != null && headerKeys.size() > 0) {
						for (String key : headerKeys) {
							connection.setRequestProperty(key,
									defaultHeaders.get(key));
						}
					}
				}
			} catch (Exception ex) {

			}

			// Must be set before getOutputStream, which opens the body for writing.
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();

			DataOutputStream writer = new DataOutputStream(os);
			// The body is sent as UTF-8 bytes; any content type must come from the caller's
			// headers.
			writer.write(postData.getBytes("UTF-8"));
			writer.flush();
			writer.close();
			os.close();
			responseCode = connection.getResponseCode();
			is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			// Each line gets the platform separator appended, and then every "\n" is removed. With
			// "\n" as the separator, a body of "a\nb\n" comes back as "ab".
			String ls = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				sb.append(line + ls);
			}

			responseStr = sb.toString();
			if (responseStr.contains("\n")) {
				responseStr = responseStr.replaceAll("\n", "");
			}
		} catch (Exception e) {
		} finally {
			// Resources are closed in the order reader, stream, connection, and close failures are
			// ignored, so the partly read or empty body is still returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}

		DeviceUtils.debugLog("Nimbus PostResponse : StatusCode: "
				+ responseCode + " , Res : " + responseStr);
		return responseStr;
	}

	/**
	 * Gets the given url with param data
	 * 
	 * @param getUrl
	 *            location of the server to get data
	 * @param params
	 *            the param data as string
	 * 
	 * @return returns the string response from server
	 */
	public String get(String getUrl, String params,
			HashMap<String, String> headers) {

		BufferedReader reader = null;
		InputStream is = null;
		HttpsURLConnection connection = null;
		StringBuffer sb = new StringBuffer("");
		String line = "";
		String responseStr = "";
		try {

			DeviceUtils.debugLog("Nimbus GetRequest : " + getUrl
					+ " , Data : " + params);

			// params is appended as given with no separator, so getUrl must end where params can
			// follow: "/items?" plus "id=3&n=2" gives "/items?id=3&n=2".
			URL url = new URL(getUrl + params);

			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
			sslcontext.init(null, null, new SecureRandom());
			connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslcontext.getSocketFactory());
			connection.setRequestMethod("GET");
			if (headers != null && headers.size() > 0) {
				Set<String> headerKeys = headers.keySet();
				if (headerKeys != null && headerKeys.size() > 0) {
					for (String key : headerKeys) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}
			}

			try {
				if (defaultHeaders != null && defaultHeaders.size() > 0) {
					Set<String> headerKeys = defaultHeaders.keySet();
					if (headerKeys != null && headerKeys.size() > 0) {
						for (String key : headerKeys) {
							connection.setRequestProperty(key,
									defaultHeaders.get(key));
						}
					}
				}
			} catch (Exception ex) {

			}
			responseCode = connection.getResponseCode();
			is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			String ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + ls);
			}

			responseStr = sb.toString();
			if (responseStr.contains("\n")) {
				responseStr = responseStr.replaceAll("\n", "");
			}

		} catch (Exception e) {
		} finally {
			// Unlike post, close failures here are printed instead of silently ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		DeviceUtils.debugLog("Nimbus GetResponse : StatusCode: "
				+ responseCode + " , Res : " + responseStr);
		// "" when the request failed before any body was read; getResponseCode then gives the
		// latest recorded status.
		return responseStr;
	}

}
