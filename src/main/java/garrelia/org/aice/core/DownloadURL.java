/*
 * Opens an HttpURLConnection, reads the answer as UTF-8 text and disconnects in every case.
 */
package garrelia.org.aice.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a GET request.
 */
public class DownloadURL {

    public String readUrl(String myUrl) throws IOException {
        // For an error status getInputStream throws, and the IOException goes to the caller.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(myUrl).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined without them.
                data.append(line);
            }
            return data.toString();
        } finally {
            urlConnection.disconnect();
        }
    }
}
