/*
 * Uploads talkback events to a remote collector over HTTP or HTTPS, and checks the
 * talkback-enabled preference before doing anything. offer writes each event to a local rolling
 * log file and to a shared TalkBackQueue, which batches events on its own threads and later hands
 * the batch back to send. send turns the batch into JSON and posts it as one form field. flush
 * starts an upload at once, and stop shuts the queue down. activate turns talkback on only after
 * checkConnection reaches the test endpoint.
 */
package com.evrolia.talkback;

import com.google.gson.Gson;
import com.evrolia.talkback.preferences.TalkbackPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class TalkBackClient {

    /**
     * Shared limit in JSON characters: 1024 * 1024 = 1,048,576. The queue weighs each item at
     * twice its JSON length, so it fills at 524,288 characters of queued JSON.
     */
    private static final int MAX_STRING_LENGTH = 1024 * 1024;
    private static final Logger LOGGER = Logger.getLogger(TalkBackClient.class);

    private static final String WEBSERVICE_LOCATION = "//feedback-collector.example/collector";
    private static final String WEBSERVICE_TEST_LOCATION = "//feedback-collector.example/test404";
    private static final String USER_AGENT = "Evrolia-" + Activator.getVersion();
    /**
     * Building the queue during class initialization also starts its 15-minute heartbeat
     * scheduler.
     */
    private static final TalkBackQueue TALK_BACK_QUEUE = new TalkBackQueue(MAX_STRING_LENGTH);
    private static final TalkBackRollingLogger TALK_BACK_LOGGER = new TalkBackRollingLogger();

    /**
     * While talkback is disabled, nothing is logged or queued. Otherwise the file log is written
     * at once, while the queue adds the event later on its worker thread.
     */
    public static void offer(Object event) {
        if (TalkbackPreferences.isTalkbackEnabled()) {
            TALK_BACK_LOGGER.offer(event);
            TALK_BACK_QUEUE.offer(event);
        }
    }

    /**
     * Returns true only when talkback is enabled, the JSON fits the limit and the server answers
     * 200. Every caught exception is logged and gives false.
     */
    public static boolean send(Object object) {
        if (!TalkbackPreferences.isTalkbackEnabled()) {
            return false;
        }
        String json = new Gson().toJson(object);
        // A payload that is too large is dropped without any log entry.
        if (json.length() > MAX_STRING_LENGTH) {
            return false;
        }

        CloseableHttpClient httpclient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
            // The scheme is read from the plain-text preference on every call, so a changed
            // setting takes effect on the next upload.
            URI uri = getServerURI();
            HttpPost httppost = new HttpPost(uri);

            httppost.setHeader("User-Agent", USER_AGENT);

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            // The whole batch travels as a single url-encoded field named content.
            nameValuePairs.add(new BasicNameValuePair("content", json));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            response = httpclient.execute(httppost);
            boolean ok = response.getStatusLine().getStatusCode() == 200;
            if (ok) {
                // Only successful uploads leave a marker line in the local talkback log.
                TALK_BACK_LOGGER.notifySend();
            }
            return ok;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            LOGGER.error("ClientProtocolException", e);
        } catch (SSLException e) {
            // Only the log text differs between these two branches; both end in the final return
            // false.
            if (e.getMessage().equals("Server key")) {
                LOGGER.warn("SSL key problem in Evrolia Talkback", e);
            } else {
                LOGGER.warn("SSLException in Evrolia Talkback", e);
            }
        } catch (IOException e) {
            LOGGER.warn("IOException in Evrolia Talkback", e);
        } catch (URISyntaxException e) {
            LOGGER.error("URI error in Evrolia Talkback", e);
        } finally {
            // This runs after success and failure alike. The response is closed before the client
            // that produced it.
            try {
                if (response != null) {
                    response.close();
                }
                httpclient.close();
            } catch (IOException e) {
                LOGGER.warn("IOException in Evrolia Talkback", e);
            }
        }
        return false;
    }

    private static URI getServerURI() throws URISyntaxException {
        String protocol = null;
        if (TalkbackPreferences.usePlainText()) {
            protocol = "http";
        } else {
            protocol = "https";
        }
        return new URI(protocol, WEBSERVICE_LOCATION, null);
    }

    /**
     * Same construction as getServerURI, but the scheme comes from the argument, so a setting can
     * be tested before it is saved.
     */
    private static URI getTestServerURI(boolean plaintext) throws URISyntaxException {
        String protocol = null;
        if (plaintext) {
            protocol = "http";
        } else {
            protocol = "https";
        }
        return new URI(protocol, WEBSERVICE_TEST_LOCATION, null);
    }

    public static void stop() {
        if (TALK_BACK_QUEUE != null)
            TALK_BACK_QUEUE.shutdown();
    }

    /**
     * Queues an immediate upload of whatever is buffered. The upload runs later on the queue's
     * worker thread.
     */
    public static void flush() {
        if (TalkbackPreferences.isTalkbackEnabled()) {
            TALK_BACK_QUEUE.sendNow();
        }
    }

    /**
     * A 404 from the test path counts as success, because it shows the server was reached and
     * answered. Any other status or any exception gives false. Each call uses its own client,
     * which try-with-resources closes.
     */
    public static boolean checkConnection(boolean usePlaintext) {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(getTestServerURI(usePlaintext));
            CloseableHttpResponse response = httpclient.execute(get);
            response.close();
            if (response.getStatusLine().getStatusCode() == 404) {
                return true;
            } else {
                return false;
            }
        } catch (URISyntaxException e) {
            return false;
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isEnabled() {
        return TalkbackPreferences.isTalkbackEnabled();
    }

    public static void addHearbeatListener(Runnable listener) {
        TALK_BACK_QUEUE.addHearbeatListener(listener);
    }

    public static void removeHearbeatListener(Runnable listener) {
        TALK_BACK_QUEUE.removeHearbeatListener(listener);
    }

    /**
     * If the check fails, the enabled flag is left as it was.
     */
    public static boolean activate() {
        if (!checkConnection(TalkbackPreferences.usePlainText())) {
            return false;
        }
        TalkbackPreferences.setTalkbackEnabled(true);
        return true;
    }

}
