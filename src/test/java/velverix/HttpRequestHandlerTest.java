package velverix;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import velverix.http.HttpRequestHandler;
import velverix.stub.PulseServer;

public class HttpRequestHandlerTest extends SdkTestSupport {

    @Test
    public void getAndPostReachTheStubServerWithTheAuthHeaders() throws Exception {
        HttpRequestHandler http = new HttpRequestHandler(app);
        String answer = http.get("https://a.pulse-analytics.example/i/V1/initialize?", "device_id=" + deviceId(), null);
        assertEquals(200, http.getResponseCode());
        assertEquals("Success", new JSONObject(answer).getString("result"));

        HttpRequestHandler post = new HttpRequestHandler(app);
        post.post("https://a.pulse-analytics.example/i/V1/devicemeta", "meta=%7B%7D", null);
        assertEquals(200, post.getResponseCode());

        PulseServer.Request sent = received("/i/V1/devicemeta").get(0);
        assertEquals("POST", sent.method);
        assertEquals("meta=%7B%7D", sent.body);
        post.post("https://a.pulse-analytics.example/i/V1/devicemeta", "meta=Caf\u00e9", null);
        assertEquals("meta=Caf\u00e9", received("/i/V1/devicemeta").get(1).body);
        assertEquals("{}", sent.params.get("meta"));
        assertEquals("test-app-key", sent.headers.get("X-appice-auth-appkey"));
        assertEquals("test-api-key", sent.headers.get("X-appice-auth-apikey"));
        assertEquals("test-app-id", sent.headers.get("X-appice-auth-appid"));
        assertEquals(deviceId(), sent.headers.get("X-appice-auth-deviceid"));
    }

    @Test
    public void openStreamReadsTheAnswer() throws Exception {
        HttpRequestHandler http = new HttpRequestHandler(app);
        java.io.InputStream in = http.openStream("https://a.pulse-analytics.example/i/V1/sync", null);
        assertEquals(200, http.getResponseCode());
        String body = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertEquals("cmp-push", new JSONObject(body).getJSONArray("campaigns").getJSONObject(0).getString("_id"));
    }

    @Test
    public void unknownPathAnswers404() {
        HttpRequestHandler http = new HttpRequestHandler(app);
        assertEquals("", http.get("https://a.pulse-analytics.example/i/V1/nothing?", "x=1", null));
        assertEquals(404, http.getResponseCode());
    }

    @Test
    public void serverNotAnsweringGivesEmptyResultAndNoCode() {
        PulseServer.stop();
        HttpRequestHandler get = new HttpRequestHandler(app);
        assertEquals("", get.get("https://a.pulse-analytics.example/i/V1/initialize?", "device_id=x", null));
        assertEquals(0, get.getResponseCode());
        HttpRequestHandler post = new HttpRequestHandler(app);
        assertEquals("", post.post("https://a.pulse-analytics.example/i", "a=b", null));
        assertEquals(0, post.getResponseCode());
    }
}
