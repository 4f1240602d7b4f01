/*
 * Uploads a song file to a fixed endpoint as a multipart/form-data POST on a background thread.
 * send checks its arguments, replaces quote characters in the names, stores path, song and artist
 * in fields, then starts a SendThread whose run calls sendPrv. sendPrv reads the whole file once
 * through CRCMaker to get a checksum, sets a time-based boundary, opens the connection and writes
 * four text fields, the file part and the closing boundary, then prints the response. These
 * instance fields and the shared _stringBuilder carry all state between steps, so each send call
 * replaces the values a running thread reads.
 */
package com.solvalin.gtcompose.server;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements code to send song to the upload server.
 */
public class Server
{
    private static final String IAM = "iam";
    private static final String IAM_V = "887";
    private static final String CRC = "CRC";
    private static final String SONG = "Song";
    private static final String ARTIST = "Artist";
    private static final String XTAB = "XTAB";

    private static final String ADDRESS = "http://www.tabs-upload.example/app/receive.php";

    private static final String LINE_FEED = "\r\n";

    /**
     * Reused buffer for every part header; each writer clears it first and writeBuilder empties it
     * after writing.
     */
    private StringBuilder _stringBuilder = new StringBuilder();

    private int _paramIndex = 0;

    /**
     * Filled by makeCRC before any part is written and sent as the decimal text of a signed int,
     * so it can be negative.
     */
    private int _crc = 0;

    private String _song = null;

    private String _artist = null;

    private String _path = null;

    /**
     * Replaced in sendPrv by the current time in milliseconds before the Content-Type header and
     * every part use it.
     */
    private String _boundary = "12";

    /**
     * Send thread to send song to server
     */
    protected class SendThread extends Thread
    {
        protected Context _context = null;

        public SendThread(Context context)
        {
            _context = context;
        }

        @Override
        public void run()
        {
            try {
                // sendPrv catches its own errors, so this only drops anything that escapes it.
                sendPrv(_context);
            } catch(Throwable ta) {

            }
        }
    }

    /**
     * This method executes send operation. Should not be called directly, instead use send(...)
     * @param context
     */
    protected void sendPrv(Context context)
    {
        HttpURLConnection connection = null;
        BufferedOutputStream stream = null;
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";

        try {
            // Becomes the upload filename, e.g. song "Intro" and artist "Band" give
            // "IntroBand.xtab".
            String songArtist = _song + _artist + ".xtab";
            // Reads the file fully here; addXTAB opens it a second time to send the bytes.
            makeCRC(context);//make CRC

            long current_time = System.currentTimeMillis();

            // A decimal millisecond count such as "1700000000000" serves as the multipart
            // separator.
            _boundary = "" + current_time;

            connection = (HttpURLConnection) ((new URL(ADDRESS)).openConnection());
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _boundary);

            // Every part is written to this buffered stream, so the explicit flushes in the
            // writers push bytes toward the connection as each part ends.
            stream = new BufferedOutputStream(connection.getOutputStream());

            //writes data to the connection
            try {
                writeStreamToConnection(context, stream, songArtist);
            } finally {
                // The body must be complete and closed before getResponseCode below, which
                // finishes the request.
                stream.flush();
                stream.close();
            }

            // Only a 200 reply has its body read; any other code just prints "Error".
            int response = connection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                InputStream i_stream = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(i_stream);
                BufferedReader br = new BufferedReader(isr);
                String line = null;

                StringBuffer answer = new StringBuffer();

                // readLine strips line breaks, so the printed answer is all lines joined with
                // nothing between them.
                while ((line = br.readLine()) != null) {
                    answer.append(line);
                }
                br.close();

                System.out.println(answer.toString());
            } else {
                System.out.println("Error");
            }
        } catch (Throwable ta) {
            ta.printStackTrace();
        } finally {
            if (null != connection) connection.disconnect();
        }
    }

    /**
     * Send song
     * @param context
     * @param filePath
     * @param artist_name
     * @param song_name
     */
    public void send(Context context, String filePath, String artist_name, String song_name)
    {
        // Missing context, path or song name ends the call silently, with no thread started.
        if (context == null) return;
        if (filePath == null) return;
        if (song_name == null) return;

        if (artist_name == null) {
            artist_name = "OtherSongs";
        }

        _path = filePath;
        _paramIndex = 0;

        // Quotes are replaced because the song and artist form the filename placed inside double
        // quotes in the file part's header; for example My "Hit" becomes My _Hit_.
        _song= song_name.replace('\'', '_');
        _song = _song.replace('"', '_');
        _artist = artist_name.replace('\'', '_');
        _artist = _artist.replace('"', '_');

        // Returns at once; the upload and its result happen only on the new thread.
        try {
            (new SendThread(context)).start();
        } catch(Throwable ta) {
            ta.printStackTrace();
        }
    }

    /**
     * Writes stream to connection
     * @param context
     * @param ps
     * @param songName
     * @throws IOException
     */
    private void writeStreamToConnection(Context context, OutputStream ps, String songName)
            throws IOException
    {
        // Parts are written in this fixed order, with the closing boundary last; the file part
        // must come before addEnd.
        addParamether(ps, IAM, IAM_V);
        addParamether(ps, CRC, "" + _crc);
        addParamether(ps, SONG, _song);
        addParamether(ps, ARTIST, _artist);
        addXTAB(context, ps, songName);
        addEnd(ps);
    }

    /**
     * Add XTAB file to connection
     * @param context
     * @param ps
     * @param songName
     * @throws IOException
     */
    private void addXTAB(Context context, OutputStream ps, String songName) throws IOException
    {
        //Adds header
        clearBuilder();
        _stringBuilder.append("--" + _boundary);
        _stringBuilder.append(LINE_FEED);
        // songName is inserted unescaped, so it relies on the quote replacement done in send.
        _stringBuilder.append("Content-Disposition: form-data; name=\"upload\"; filename=\""+songName+"\"");
        _stringBuilder.append(LINE_FEED);
        _stringBuilder.append("Content-Type: application/xtab");
        _stringBuilder.append(LINE_FEED);
        _stringBuilder.append(LINE_FEED);
        writeBuilder(ps);
        ps.flush();

        //Writes song to connection
        InputStream is = getSongStreamForRead(context, _path);

        // The file is copied in chunks of at most 8000 bytes, so large files are never held in
        // memory whole.
        byte[] buffer = new byte[8000];
        int length;
        try {
            while ((length = is.read(buffer)) > 0) {
                ps.write(buffer, 0, length);
                if (length < 0) break;
            }
        } finally {
            is.close();
        }

        //Adds end line
        clearBuilder();
        _stringBuilder.append(LINE_FEED);
        writeBuilder(ps);
        ps.flush();
    }

    /**
     * Makes crc
     * @param context
     * @throws IOException
     */
    private void makeCRC(Context context) throws IOException
    {
        // Resets the value so a failed read does not leave the previous song's checksum.
        _crc = 7;

        InputStream is = getSongStreamForRead(context, _path);

        byte[] buffer = new byte[8000];
        int length;

        CRCMaker cr = new CRCMaker();

        try {
            while ((length = is.read(buffer)) > 0) {
                // Only the bytes actually read this pass are folded in, since addToCRC caps its
                // loop at length.
                cr.addToCRC(buffer, length);

                if (length < 0) break;
            }
        } finally {
            is.close();
        }
        // The result comes from CRCMaker alone, whose own register starts at 7, so the seed above
        // matters only if reading throws.
        _crc = cr.getCRC();
    }

    /**
     * Adds single header field
     * @param ps
     * @throws IOException
     */
    private void addHeaderField(OutputStream ps, String name, String value) throws IOException
    {

        clearBuilder();
        _stringBuilder.append(name + ": " + value);
        _stringBuilder.append(LINE_FEED);

        writeBuilder(ps);
        ps.flush();
    }

    /**
     * Adds simple start
     * @param ps
     * @throws IOException
     */
    private void addSimpleStart(OutputStream ps) throws IOException
    {
        clearBuilder();
        _stringBuilder.append("--" + _boundary);
        _stringBuilder.append(LINE_FEED);

        writeBuilder(ps);
        ps.flush();
    }

    /**
     * Adds paramether to connection
     * @param ps
     * @param name
     * @param value
     * @throws IOException
     */
    private void addParamether(OutputStream ps, String name, String value) throws IOException
    {
        clearBuilder();

        // Adds a separating CRLF before the boundary only when _paramIndex is nonzero; each part
        // already ends in CRLF.
        if (_paramIndex != 0) _stringBuilder.append(LINE_FEED);

        _stringBuilder.append("--" + _boundary);
        _stringBuilder.append(LINE_FEED);
        _stringBuilder.append("Content-Disposition: form-data; name=\""+name+"\"");
        _stringBuilder.append(LINE_FEED);
        _stringBuilder.append(LINE_FEED);
        // The value is written as text and encoded as UTF-8 by writeBuilder.
        _stringBuilder.append(value);
        _stringBuilder.append(LINE_FEED);

        writeBuilder(ps);
        ps.flush();
    }

    /**
     * Adds end to connection stream
     * @param ps
     * @throws IOException
     */
    private void addEnd(OutputStream ps) throws IOException
    {
        clearBuilder();
        // The trailing "--" marks the final boundary that ends the multipart body.
        _stringBuilder.append("--" + _boundary + "--");
        _stringBuilder.append(LINE_FEED);

        writeBuilder(ps);
        ps.flush();
    }

    /**
     * Writes string builder contents
     * @param ps
     * @throws IOException
     */
    private void writeBuilder(OutputStream ps) throws IOException
    {
        byte[] value = null;
        if (_stringBuilder.length() <= 0) return;
        String text = _stringBuilder.toString();
        try {
            // If encoding fails, value stays null and nothing is written, but the builder is still
            // cleared.
            value = text.getBytes("UTF-8");
        } catch (Throwable ta) {
            value = null;
        }
        if(value != null) {
            try {
                ps.write(value);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        // Clearing here keeps text from one part from leaking into the next writer's output.
        clearBuilder();
    }


    /**
     * Clears string builder
     */
    private void clearBuilder()
    {
        int length = _stringBuilder.length();
        if (length <= 0) return;
        // Empties the builder in place so its allocated capacity is reused.
        _stringBuilder.delete(0, length);
    }

    /**
     * Opens stream for reading
     * @param context
     * @param path
     * @return stream of the song file
     */
    private FileInputStream getSongStreamForRead(Context context, String path) throws IOException
    {
        FileInputStream input = null;

        try {
            File file = new File(path);
            // A path with no matching file is tried as a name in the app's private file area via
            // openFileInput.
            if (!file.exists()) input = context.openFileInput(path);
            else input = new FileInputStream(file);
        } catch (Throwable ta) {
            // Any failure to open, including one from openFileInput, reaches callers as an
            // IOException with the path in its message.
            throw new IOException("Can't open song " + path, ta);
        }
        return input;
    }
}
