package com.mivorio.dev230101.app298721;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file. The body goes to a temporary file beside the target, which
 * takes the target's name only once the whole body is in, so a stopped or failed download never
 * leaves a file that looks complete.
 */
final class DownloadWorker {
    // Ends the name of the file that a download is written to until it is whole
    static final String TEMP_SUFFIX = ".tmp";

    interface ProgressCallback {
        int getBufferSize();

        // returning true tells the download to stop
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadWorker() {
    }

    static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) throw new IOException("Not an HTTP address: " + uri);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    progress += read;
                    stopped = callback.onProgress(progress);
                }
            }
            if (stopped || (toFile.exists() && !toFile.delete()) || !tempFile.renameTo(toFile)) {
                tempFile.delete();
                if (!stopped) throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
