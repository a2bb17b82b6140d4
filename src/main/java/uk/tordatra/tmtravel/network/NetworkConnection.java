package uk.tordatra.tmtravel.network;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Plain HTTP GET for the API calls. It blocks, so it must be called off the UI thread.
 */
public class NetworkConnection {

    /**
     * Java system property that, when set, gives a base URL (e.g. http://127.0.0.1:8099) which
     * takes the place of each URL's scheme and host, keeping the path. Unset, URLs go out as
     * written.
     */
    private static final String API_BASE_PROPERTY = "tmtravel.api.base";

    /**
     * Returns the response body, read as UTF-8, or one of these names on failure:
     * "UnsupportedEncodingException" when the UTF-8 reader cannot be made,
     * "ClientProtocolException" for a malformed URL or a protocol error, and "NetworkError" when
     * the server cannot be reached or answers with a status other than 2xx. For example,
     * https://www.busapp.example/api/v2/buses/tmtl/ with the base http://127.0.0.1:8099 is sent
     * to http://127.0.0.1:8099/api/v2/buses/tmtl/.
     */
    public static String getHitResponse(String url) {
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            String base = System.getProperty(API_BASE_PROPERTY);
            if (base != null && base.length() > 0) {
                address = new URL(base + address.getFile());
            }

            connection = (HttpURLConnection) address.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return "NetworkError";
            }

            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                body.append(buffer, 0, length);
            }
            reader.close();
            return body.toString();
        } catch (UnsupportedEncodingException e) {
            return "UnsupportedEncodingException";
        } catch (MalformedURLException e) {
            return "ClientProtocolException";
        } catch (ProtocolException e) {
            return "ClientProtocolException";
        } catch (IOException e) {
            return "NetworkError";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
