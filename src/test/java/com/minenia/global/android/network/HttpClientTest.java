/*
 * Runs HttpClient against a local MockWebServer. Responses use an envelope of errno, errmsg and
 * data: errno 0 means data is parsed into the requested class (Book, Book[] or String), any other
 * errno gives a ServerError. Asynchronous calls must deliver to a Result listener on the main
 * thread, so await drives the Robolectric main looper until delivery, while performRequest returns
 * the response directly. Further tests cover multipart upload progress, cancel, the DNS, schema,
 * traffic and certificate monitors, common params from the builder, request ids, and how
 * exceptions map to HttpErrorCode values.
 */
package com.minenia.global.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minenia.global.android.network.core.OkHttpNetwork;
import com.minenia.global.android.network.error.ErrorWrapper;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.android.network.error.ParseError;
import com.minenia.global.android.network.error.ResponseSchemeError;
import com.minenia.global.android.network.error.ServerError;
import com.minenia.global.android.network.error.UnknownHostError;
import com.minenia.global.android.network.monitor.HttpResponseSchemaValidCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    static class Book {
        @JsonRequired
        String title;
        int pages;
    }

    /** Records what the client delivers and whether it came on the main thread. */
    static class Result<T> extends HttpResponse.Listener<T> {
        /**
         * done and onMain may be written on a delivering thread and are read by await, hence
         * volatile.
         */
        volatile boolean done;
        volatile boolean onMain;
        T result;
        HttpError error;

        @Override
        protected void onSuccess(T result) {
            this.result = result;
            finish();
        }

        @Override
        protected void onFail(HttpError error) {
            this.error = error;
            finish();
        }

        private void finish() {
            // onMain is true only when the listener runs on the main looper's thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * errmsg goes between quotes unescaped and data goes in raw, so callers pass data already as
     * JSON text, such as "null" or "\"text\"".
     */
    private static MockResponse envelope(int errno, String errmsg, String data) {
        return new MockResponse().setBody(
                "{\"errno\":" + errno + ",\"errmsg\":\"" + errmsg + "\",\"data\":" + data + "}");
    }

    /** Runs the main looper until the listener is called (bounded). */
    private static void await(Result<?> r) throws InterruptedException {
        // Gives up after 10 s, idling the main looper every 5 ms, because delivery is posted there
        // and runs only when the looper is idled.
        long end = System.currentTimeMillis() + 10_000;
        while (!r.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no delivery", r.done);
    }

    /**
     * Starts the request asynchronously and returns what the listener got, which is null on
     * failure.
     */
    private static <T> T send(HttpClient client, HttpRequest<T> request, Result<T> r)
            throws InterruptedException {
        client.sendRequest(request);
        await(r);
        return r.result;
    }

    @Test
    public void asyncGetAndPostParseDataOnMainThread() throws Exception {
        HttpClient client = new HttpClient();
        server.enqueue(envelope(0, "success", "{\"title\":\"Moments\",\"pages\":12}"));
        Result<Book> get = new Result<>();
        client.sendGetRequest(url("/book"), Collections.singletonMap("q", "a b"), Book.class, get);
        await(get);
        assertTrue(get.onMain);
        assertEquals("Moments", get.result.title);
        assertEquals(12, get.result.pages);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals("/book?q=a+b", recorded.getPath());

        server.enqueue(envelope(0, "OK", "[{\"title\":\"A\"},{\"title\":\"B\"}]"));
        Result<Book[]> post = new Result<>();
        client.sendPostRequest(url("/books"), Collections.singletonMap("id", "7"), Book[].class, post);
        await(post);
        assertTrue(post.onMain);
        assertEquals("B", post.result[1].title);
        recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The body is exactly id=7: a client built with no arguments adds no common params.
        assertEquals("id=7", recorded.getBody().readUtf8());
    }

    @Test
    public void serverErrnoReachesListenerAsCode() throws Exception {
        HttpClient client = new HttpClient();
        server.enqueue(envelope(5000, "unpaid", "null"));
        Result<Book> r = new Result<>();
        client.sendGetRequest(url("/verify"), null, Book.class, r);
        await(r);
        assertTrue(r.error instanceof ServerError);
        // errno becomes the error code and errmsg the message; data is null here.
        assertEquals(5000, r.error.getCode());
        assertEquals("unpaid", r.error.getMessage());

        // Data that does not fit the class is a parse error; a non-2xx status keeps its status.
        server.enqueue(envelope(0, "success", "\"text\""));
        // Both responses are queued now and served in order, the first to bad and the second to
        // down.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        Result<Book> bad = new Result<>();
        client.sendGetRequest(url("/book"), null, Book.class, bad);
        await(bad);
        assertEquals(HttpErrorCode.RESPONSE_PARSE_ERROR, bad.error.getCode());
        Result<Book> down = new Result<>();
        client.sendGetRequest(url("/book"), null, Book.class, down);
        await(down);
        assertEquals(503, down.error.getCode());
        assertEquals("busy", down.error.getMessage());
    }

    @Test
    public void headRequestSucceedsWithoutBody() throws Exception {
        server.enqueue(new MockResponse().addHeader("X-Version", "3"));
        Result<Void> r = new Result<>();
        // The empty braces make an anonymous subclass; the same listener r goes to the request and
        // to send, which waits on it.
        send(new HttpClient(), new HttpHeadRequest<Void>(url("/file"), r) {
        }, r);
        assertNull(r.error);
        assertEquals("HEAD", server.takeRequest().getMethod());
    }

    @Test
    public void multipartBodyWithProgress() throws Exception {
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        // The 64 KiB file part is large enough that the test expects several progress calls, the
        // last of them 100.
        HttpRequestMultipartBody multipart = new HttpRequestMultipartBody.Builder()
                .setType(HttpRequestMultipartBody.FORM)
                .addFormDataPart("name", "avatar")
                .addFormDataPart("file", "a.txt", HttpRequestBody.create("text/plain", new byte[64 * 1024]))
                .build();
        final HttpRequestProgressBody body = new HttpRequestProgressBody.Builder()
                .body(multipart)
                .progressListener(new HttpRequestProgressBody.ProgressListener() {
                    @Override
                    public void onRequestProgress(int value) {
                        progress.add(value);
                    }
                })
                .build();
        server.enqueue(envelope(0, "success", "\"stored\""));
        Result<String> r = new Result<>();
        String stored = send(new HttpClient(), new HttpPostRequest<String>(url("/upload"), r) {
            @Override
            public HttpRequestBody requestBody() {
                return body;
            }

            @Override
            protected HttpResponseDataType<String> responseDataType() {
                return new HttpResponseDataType<>(String.class);
            }
        }, r);
        assertEquals("stored", stored);
        RecordedRequest recorded = server.takeRequest();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String sent = recorded.getBody().readUtf8();
        assertTrue(sent.contains("name=\"file\"; filename=\"a.txt\""));
        assertTrue(sent.contains("avatar"));
        assertTrue(progress.size() > 1);
        // Progress is reported as a percentage, so the last value must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void cancelStopsTheRequest() throws Exception {
        // NO_RESPONSE keeps the request open with no answer, so it is still pending when
        // cancelRequest runs.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        HttpClient client = new HttpClient();
        Result<Book> r = new Result<>();
        HttpGetRequest<Book> request = new HttpGetRequest<Book>(url("/slow"), r) {
        };
        client.sendRequest(request);
        // Waiting until the server has the request makes sure the cancel hits a call in flight,
        // not one still queued.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        client.cancelRequest(request);
        await(r);
        assertNotNull(r.error);
        // A cancelled call ends in onFail with an error and no result.
        assertNull(r.result);
    }

    @Test
    public void syncUnknownHostCallsDnsMonitor() {
        final List<String> failed = new ArrayList<>();
        HttpClient client = new HttpClient.Builder()
                .enableDnsResolveErrorMonitor(failed::add)
                .build();
        // .invalid is a reserved top-level domain that never resolves, so the lookup fails without
        // depending on the network.
        String url = "http://nohost.invalid/book";
        // performRequest runs synchronously and returns the response, so no listener is needed.
        HttpResponse<Book> response = client.performRequest(new HttpGetRequest<Book>(url, null) {
        });
        assertTrue(response.getError() instanceof UnknownHostError);
        assertEquals(HttpErrorCode.UNKNOWNHOST_ERROR, response.getError().getCode());
        // The DNS monitor is called once, with the request URL.
        assertEquals(Collections.singletonList(url), failed);
    }

    @Test
    public void schemaAndTrafficMonitors() throws Exception {
        final List<String> schema = Collections.synchronizedList(new ArrayList<String>());
        final List<String> traffic = Collections.synchronizedList(new ArrayList<String>());
        // The callback is given the top-level fields every envelope must contain.
        HttpClient client = new HttpClient.Builder()
                .enableResponseSchemaValidation(new HttpResponseSchemaValidCallback(
                        Arrays.asList("errno", "errmsg", "data")) {
                    @Override
                    public void onValidated(String url, Boolean fieldsValid, Boolean modelValid) {
                        schema.add(fieldsValid + "/" + modelValid);
                    }
                })
                .enableRequestTraffic((url, start, end, sent, received, success) ->
                        traffic.add(received + "/" + success))
                .build();

        // No data field: the schema check fails with fieldsValid false and modelValid null, and
        // the request fails with ResponseSchemeError.
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"errmsg\":\"ok\"}"));
        Result<Book> noData = new Result<>();
        client.sendGetRequest(url("/a"), null, Book.class, noData);
        await(noData);
        assertTrue(noData.error instanceof ResponseSchemeError);
        assertEquals(HttpErrorCode.RESPONSE_SCHEMA_VALID_ERROR, noData.error.getCode());

        // All fields present but data lacks the required title: fieldsValid true, modelValid
        // false, and a ParseError.
        server.enqueue(envelope(0, "ok", "{\"pages\":1}"));
        Result<Book> noTitle = new Result<>();
        client.sendGetRequest(url("/b"), null, Book.class, noTitle);
        await(noTitle);
        assertTrue(noTitle.error instanceof ParseError);

        // A chunked body has no length up front, so its traffic is reported after parsing.
        MockResponse chunked = new MockResponse().setChunkedBody(
                "{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"title\":\"é\"}}", 8);
        server.enqueue(chunked);
        Result<Book> valid = new Result<>();
        client.sendGetRequest(url("/c"), null, Book.class, valid);
        await(valid);
        assertEquals("é", valid.result.title);

        assertEquals(Arrays.asList("false/null", "true/false", "true/true"), schema);
        // Each traffic entry is bytes received and success: 25 and 44 are the lengths of the first
        // two bodies, and 46 matches the chunked body's character count, one less than its UTF-8
        // bytes because é takes two. Both earlier requests failed in parsing yet report success
        // true, so success here is not the parse result.
        assertEquals(Arrays.asList("25/true", "44/true", "46/true"), traffic);
    }

    @Test
    public void postAddsCommonParamsOnceEncodedAndSkipsNullValues() throws Exception {
        // The 5-argument builder stores the null referrer and uuid as they are.
        HttpClient client = new HttpClient.Builder("2.15.0", "gp", null, "pkg", null)
                .addRequestParam("note", "a b&c")
                .build();
        server.enqueue(envelope(0, "success", "\"done\""));
        Result<String> r = new Result<>();
        client.sendPostRequest(url("/post"), Collections.singletonMap("id", "7"), String.class, r);
        await(r);
        assertEquals("done", r.result);
        String body = server.takeRequest().getBody().readUtf8();
        // Request params come first, then the common ones, joined with &; "a b&c" encodes to
        // a+b%26c so the & inside the value cannot split a field.
        assertTrue(body, body.startsWith("id=7&"));
        assertTrue(body, body.contains("&note=a+b%26c"));
        assertTrue(body, body.contains("&app_version=2.15.0"));
        // referrer and uuid were null, and a null-valued param leaves no field at all.
        assertFalse(body, body.contains("referrer") || body.contains("uuid"));
    }

    @Test
    public void asyncRequestHasItsIdBeforeTheCallIsQueued() throws Exception {
        HttpClient client = new HttpClient();
        // Reflection reaches the OkHttp dispatcher inside the client to count its running and
        // queued calls.
        Field network = HttpClient.class.getDeclaredField("network");
        network.setAccessible(true);
        Field okHttp = OkHttpNetwork.class.getDeclaredField("okHttpClient");
        okHttp.setAccessible(true);
        final Dispatcher dispatcher = ((OkHttpClient) okHttp.get(network.get(client))).dispatcher();
        // Starts at -1 and keeps it if setId is never called, so the assertion of 0 also proves
        // the call happened.
        final int[] callsWhenIdSet = {-1};
        server.enqueue(envelope(0, "success", "null"));
        Result<Book> r = new Result<>();
        send(client, new HttpGetRequest<Book>(url("/id"), r) {
            @Override
            public void setId(Long id) {
                // Counted when the id is set: 0 means no call had been queued or started yet, so
                // the id exists before the call is enqueued.
                callsWhenIdSet[0] = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
                super.setId(id);
            }
        }, r);
        assertEquals(0, callsWhenIdSet[0]);
    }

    @Test
    public void commonParamsSurviveOwnValuesAndErrorsMapByKnownCause() throws Exception {
        // A request's own value wins for that request only; later requests carry the common one,
        // also after a builder made from the client changes its own.
        HttpClient client = new HttpClient.Builder("2.15.0", "gp", null, "pkg", "uuid-7").addRequestHeader("X-A", "1").build();
        for (int i = 0; i < 3; i++) {
            server.enqueue(envelope(0, "success", "null"));
        }
        client.performRequest(new HttpGetRequest<Book>(url("/a"), null) {
            @Override
            public Map<String, String> params() {
                // channel here overrides the common channel "gp" for this request only.
                return Collections.singletonMap("channel", "promo");
            }
        });
        client.performRequest(new HttpPostRequest<Book>(url("/b"), null) {
            @Override
            public HttpRequestBody requestBody() {
                return new HttpRequestFormBody.Builder().add("uuid", "u-2").build();
            }
        });
        // The builder from newBuilder changes its own params and headers; the client must keep its
        // own, as the third request shows.
        client.newBuilder().setRequestParams(Collections.<String, String>emptyMap()).addRequestHeader("X-A", "2");
        client.performRequest(new HttpGetRequest<Book>(url("/c"), null) {
        });
        assertTrue(server.takeRequest().getPath().contains("channel=promo"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("uuid=u-2"));
        RecordedRequest last = server.takeRequest();
        assertTrue(last.getPath(), last.getPath().contains("channel=gp") && last.getPath().contains("uuid=uuid-7"));
        // One X-A header with value 1: the new builder's "2" did not reach the client.
        assertEquals(Collections.singletonList("1"), last.getHeaders().values("X-A"));

        // Every read timeout is a timeout, also when OkHttp's exception wraps a socket error.
        HttpClient slow = new HttpClient.Builder().readTimeout(100).build();
        // Eight tries against a server that never answers, each with a 100 ms read timeout; every
        // one must map to TIMEOUT_ERROR.
        for (int i = 0; i < 8; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            assertEquals(HttpErrorCode.TIMEOUT_ERROR, slow.performRequest(new HttpGetRequest<Book>(url("/slow"), null) {
            }).getError().getCode());
        }
        // A socket error wrapped in an IOException with no timeout is a plain NET_ERROR, so the
        // timeout mapping above depends on the kind of exception, not only on a socket cause.
        assertEquals(HttpErrorCode.NET_ERROR, new ErrorWrapper(new IOException(new SocketException())).wrap().getCode());

        // A self-signed server certificate is rejected by the default trust: a certificate error.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // false means no tunnel proxy; the server now speaks HTTPS with a self-signed certificate
        // that the client's default trust does not accept.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        final List<Integer> rejected = new ArrayList<>();
        HttpClient strict = new HttpClient.Builder().enableCertificateErrorMonitor((u, code) -> rejected.add(code)).build();
        HttpError error = strict.performRequest(new HttpGetRequest<Book>(url("/tls"), null) {
        }).getError();
        assertEquals(String.valueOf(error), HttpErrorCode.CERTIFICATE_ERROR, error.getCode());
        // The certificate monitor is called once, with the same code.
        assertEquals(Collections.singletonList(HttpErrorCode.CERTIFICATE_ERROR), rejected);
    }
}
