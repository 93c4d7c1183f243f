/*
 * Answers HTTP requests for a web root and a list of allowed dirs, all canonicalized at
 * construction so that equality and path-prefix checks compare resolved paths. serve joins the
 * request URI to the root and canonicalizes it. It then runs a fixed chain of checks (storage,
 * root index, allowed dir, existence) before it dispatches to upload or delete for POST, or to
 * index or download for GET. Uploads and deletes report their events back through the WebService
 * passed in. Error pages go through page, which stores rendered copies of templates registered in
 * TempCacheFilter in cachedPages, a concurrent map shared by request threads.
 */
package com.torbelio.wifi.ws.serv;

import android.text.format.Formatter;

import com.torbelio.mike.R;
import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.util.CommonUtil;
import com.torbelio.wifi.ws.util.CopyUtil;

import net.asfun.jangod.template.TemplateEngine;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.input.BoundedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * The HTTP server of WebService. URL paths are relative to the web root; only paths inside the
 * allowed dirs are served:
 * - GET / (or an allowed dir): the index template, listing the files of every allowed dir;
 * - GET a file: its download;
 * - POST multipart/form-data to a dir: the files are saved into it (upload page as answer);
 * - POST a path with ?action=delete: deletes it (an allowed dir itself is emptied), answers the code,
 *   "0" when done.
 * Anything else in or outside the root gets the 403 page, a missing path the 404 page, and every
 * request gets the 503 page while external storage is not mounted.
 */
class WebServer extends NanoHTTPD {

    private static final String MIME_HTML_UTF8 = "text/html; charset=utf-8";

    private final WebService service;
    private final File root;
    /**
     * Canonical paths kept in constructor order; allowedDirOf returns the first one that matches,
     * so with nested allowed dirs this order decides which dir a path belongs to.
     */
    private final List<File> dirs = new ArrayList<>();
    private final TemplateEngine engine = new TemplateEngine(Constants.Config.SERV_ROOT_DIR);
    /**
     * Rendered error pages keyed by template name; filled lazily by page.
     */
    private final Map<String, String> cachedPages = new ConcurrentHashMap<>();

    WebServer(WebService service, String host, int port, File root, String[] allowedDirs) {
        super(host, port);
        this.service = service;
        this.root = canonical(root);
        for (String dir : allowedDirs) {
            dirs.add(canonical(new File(dir)));
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!CommonUtil.getSingleton().isExternalStorageMounted()) {
            return page(Response.Status.SERVICE_UNAVAILABLE, "503.html");
        }
        // Canonicalizing after the join collapses "..": with root /sdcard, the URI "/../data"
        // becomes /data, which then gets 403 unless it lies in an allowed dir.
        File file = canonical(new File(root, session.getUri()));
        boolean post = session.getMethod() == Method.POST;
        try {
            // Only GET on the root itself goes straight to the index; a POST to the root still has
            // to pass allowedDirOf.
            if (!post && file.equals(root)) {
                return index();
            }
            File dir = allowedDirOf(file);
            if (dir == null) {
                return page(Response.Status.FORBIDDEN, "403.html");
            }
            if (!file.exists()) {
                return page(Response.Status.NOT_FOUND, "404.html");
            }
            if (post) {
                // Any POST without action=delete goes to upload, which answers 404 when the path
                // is a file.
                return "delete".equals(session.getParms().get("action")) ? delete(file, dir) : upload(session, file);
            }
            // GET on an allowed dir or any subdir shows the same full index, not a listing of that
            // dir.
            return file.isDirectory() ? index() : download(file);
        } catch (FileUploadException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        } catch (IOException | RuntimeException e) {
            // A non-numeric Content-Length (NumberFormatException) ends up here as a 500.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private Response index() throws IOException {
        String uploadLabel = escape(service.getString(R.string.ws_upload));
        String deleteLabel = escape(service.getString(R.string.ws_delete));
        StringBuilder html = new StringBuilder();
        for (File dir : dirs) {
            // Dirs outside the root are left out because href can only express paths below the
            // root.
            if (!isInside(dir, root)) {
                continue;
            }
            String dirHref = href(dir);
            html.append("<section>\n<h2>").append(escape(dir.getName())).append("</h2>\n")
                    .append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(dirHref).append("\">")
                    .append("<input type=\"file\" name=\"file\" multiple> <button>").append(uploadLabel).append("</button></form>\n<ul>\n");
            // listFiles gives null for a missing or unreadable dir; its section still appears,
            // with an empty list.
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    // Only regular files are listed; subdirectories get no entry.
                    if (f.isFile()) {
                        String href = href(f);
                        // href is percent-encoded, so it carries no quote or angle bracket into
                        // the attribute or the del('...') argument; the name is HTML-escaped
                        // instead.
                        html.append("<li><a href=\"").append(href).append("\">").append(escape(f.getName())).append("</a> ")
                                .append(Formatter.formatFileSize(service, f.length()))
                                .append(" <button onclick=\"del('").append(href).append("')\">").append(deleteLabel).append("</button></li>\n");
                    }
                }
            }
            html.append("</ul>\n</section>\n");
        }
        Map<String, Object> bindings = new HashMap<>();
        // The binding holds ready-made HTML, built and escaped above.
        bindings.put("dirs", html.toString());
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML_UTF8, engine.process("index.html", bindings));
    }

    private Response download(File file) throws IOException {
        Response response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                new FileInputStream(file), file.length());
        // The filename* form carries the name percent-encoded as UTF-8, so non-ASCII names survive
        // the header.
        response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encode(file.getName()));
        return response;
    }

    private Response upload(IHTTPSession session, File dir) throws IOException, FileUploadException {
        if (!dir.isDirectory()) {
            return page(Response.Status.NOT_FOUND, "404.html");
        }
        final String contentType = session.getHeaders().get("content-type");
        String lengthHeader = session.getHeaders().get("content-length");
        // A missing header gives -1, which BoundedInputStream takes as no limit and which makes
        // the progress listener below stay silent.
        final long length = lengthHeader == null ? -1 : Long.parseLong(lengthHeader.trim());
        // Bounded, so reading never waits for bytes past this request on a kept-alive connection.
        final InputStream body = new BoundedInputStream(session.getInputStream(), length);
        final long start = System.currentTimeMillis();

        FileUpload upload = new FileUpload();
        upload.setProgressListener(new org.apache.commons.fileupload.ProgressListener() {
            private long lastPercent = -1;

            @Override
            public void update(long read, long total, int items) {
                // One event per percent; none when the size is unknown, as listeners divide by it.
                if (total <= 0 || read * 100 / total == lastPercent) {
                    return;
                }
                // Example: 512000 of 1024000 bytes read gives 50; later updates are dropped until
                // the value reaches 51.
                lastPercent = read * 100 / total;
                long elapsed = Math.max(1, System.currentTimeMillis() - start);
                // Speed in bytes per second: 5000000 bytes after 2000 ms gives 2500000; elapsed is
                // at least 1 ms so the division never hits zero.
                service.notifyUpdate(read, total, (int) Math.min(Integer.MAX_VALUE, read * 1000 / elapsed));
            }
        });
        FileItemIterator items = upload.getItemIterator(new UploadContext() {
            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public String getCharacterEncoding() {
                // Part headers, and so file names, are decoded as UTF-8.
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public int getContentLength() {
                // The int form of the length is clamped, so bodies over 2 GiB report
                // Integer.MAX_VALUE instead of a wrapped negative value.
                return (int) Math.min(Integer.MAX_VALUE, length);
            }

            @Override
            public InputStream getInputStream() {
                return body;
            }
        });

        StringBuilder saved = new StringBuilder();
        // Parts are streamed in request order, so each file is written as its bytes arrive.
        while (items.hasNext()) {
            FileItemStream item = items.next();
            String name = item.getName() == null ? "" : item.getName();
            // Browsers may send the client's full path: keep the last part only.
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            File target = new File(dir, name);
            // Skips form fields, parts with no name, and names such as "." or ".." whose canonical
            // path does not sit directly in dir.
            if (item.isFormField() || name.isEmpty() || !dir.equals(canonical(target).getParentFile())) {
                continue;
            }
            // Overwrites an existing file of the same name; the true argument closes the output
            // stream when the copy ends.
            Streams.copy(item.openStream(), new FileOutputStream(target), true);
            service.notifyUploaded(target);
            saved.append("<li>").append(escape(name)).append("</li>\n");
        }
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("files", saved.toString());
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML_UTF8, engine.process("upload.html", bindings));
    }

    private Response delete(File file, File dir) {
        CopyUtil util = new CopyUtil(service);
        boolean done;
        if (file.equals(dir)) {
            // The allowed dir itself stays: only what is inside goes.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    util.deleteFile(child);
                }
            }
            String[] left = file.list();
            // Success means the dir now lists as empty; a null list (unreadable dir) counts as
            // failure.
            done = left != null && left.length == 0;
        } else {
            util.deleteFile(file);
            done = !file.exists();
        }
        // "0" for success and "1" otherwise; the same code is broadcast and sent with a 200
        // status.
        String code = done ? "0" : "1";
        service.notifyDeleted(file, code);
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, code);
    }

    /** An error page; templates named in TempCacheFilter are rendered once and then kept. */
    private Response page(Response.Status status, String name) {
        String html = cachedPages.get(name);
        if (html == null) {
            try {
                html = engine.process(name, new HashMap<String, Object>());
            } catch (IOException | RuntimeException e) {
                // A failed render is not cached, so the next request for this page tries again.
                return newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
            }
            // Other templates are rendered anew each time; two threads may both render before one
            // stores the result, which only repeats the work.
            if (TempCacheFilter.isCacheTemp(name)) {
                cachedPages.put(name, html);
            }
        }
        return newFixedLengthResponse(status, MIME_HTML_UTF8, html);
    }

    /** The allowed dir that holds file (or is it), or null. */
    private File allowedDirOf(File file) {
        for (File dir : dirs) {
            if (isInside(file, dir)) {
                return dir;
            }
        }
        return null;
    }

    private static boolean isInside(File file, File dir) {
        // The appended separator keeps /sdcard/Music2 from counting as inside /sdcard/Music.
        return file.equals(dir) || file.getPath().startsWith(dir.getPath() + File.separator);
    }

    /** The URL path of a file under the root, each part percent-encoded. */
    private String href(File file) throws UnsupportedEncodingException {
        StringBuilder href = new StringBuilder();
        // Takes the path after the root prefix and splits it; the leading separator yields an
        // empty part, which is skipped. Example: root /sdcard and /sdcard/My Music/a b.mp3 give
        // "/My%20Music/a%20b.mp3".
        for (String part : file.getPath().substring(root.getPath().length()).split(File.separator)) {
            if (!part.isEmpty()) {
                href.append('/').append(encode(part));
            }
        }
        return href.toString();
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, which turns spaces into "+"; a literal "+" already comes
        // out as %2B, so only spaces change here.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String escape(String s) {
        // "&" is replaced first so that the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // Falls back to the absolute path, with ".." left unresolved, when canonicalization
            // fails.
            return file.getAbsoluteFile();
        }
    }
}
