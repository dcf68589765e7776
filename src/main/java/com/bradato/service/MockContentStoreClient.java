/*
 * Implements an in-memory content store. store reads the whole input into bytes and puts them in a
 * static map shared by all instances, keyed by namespace + "||" + id, so instances with the same
 * namespace see the same content. retrieve, delete and contains use the instance's namespace,
 * while deleteAll and getTotalRecords act on every namespace. Calling getExternalUri on a pointer
 * starts one static embedded Jetty server on a random port the first time, and that server serves
 * the stored bytes over HTTP. reset clears the map and stops the server; the static block
 * registers reset as an after-test hook when CleanupHooksRule is on the classpath.
 */
package com.bradato.service;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ContentStoreClient;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.error.ContentStoreError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Base implementation of {@link ContentStoreClient} backed
 * in memory.  When running in unit tests, will automatically
 * clean up after the test to prevent {@link OutOfMemoryError}.
 * In non-test environments, the reset must be called manually.
 */
@SharedClient
public class MockContentStoreClient implements ContentStoreClient {
    static {
        // CleanupHooksRule may be absent at runtime, which shows up as NoClassDefFoundError. In
        // that case a warning is logged and reset must be called by hand.
        try {
            CleanupHooksRule.registerAfterHook(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    MockContentStoreClient.reset();
                    return null;
                }
            });
        } catch (final NoClassDefFoundError ex) {
            BradatoLogger.getLogger(MockContentStoreClient.class).warn(
                    PlatformError.UNHANDLED_EXCEPTION, ex,
                    "Running outside of Bradato build environment.  Make sure to call reset() method after each test");
        }
    }

    /**
     * Static, so content outlives any one instance and stays until reset, deleteAll or delete
     * removes it.
     */
    protected static final Map<String, MemoryContentPointer> map = new ConcurrentHashMap<String, MemoryContentPointer>();
    /**
     * Non-null only while a started server exists; the port is kept so getExternalUri can build
     * URLs against it.
     */
    private static Server webServer = null;
    private static int webServerPort;
    private String namespace = "aie.default";

    /**
     * Resets the in-memory store, clearing all of its objects.
     */
    public static void reset() {
        map.clear();

        // A failed stop is logged and the field is still cleared in finally, so the next
        // ensureWebServer starts a fresh server.
        if (webServer != null) {
            try {
                webServer.stop();
            } catch (final Exception ex) {
                BradatoLogger.getLogger(MockContentStoreClient.class).error(
                        PlatformError.UNHANDLED_EXCEPTION, ex, "Exception shutting down webServer");
            } finally {
                webServer = null;
            }
        }
    }

    /**
     * Synchronized so concurrent getExternalUri calls start at most one server.
     */
    protected synchronized static void ensureWebServer() throws Exception {
        if (webServer == null) {
            // Create the web server so it can provide the externalized URIs.
            webServerPort = IOUtils.randomPort();
            webServer = new Server(webServerPort);
            final QueuedThreadPool tpool = new QueuedThreadPool(5);
            tpool.setName("mock-content-store");
            // Daemon threads keep the server from holding the JVM open after tests finish.
            tpool.setDaemon(true);
            webServer.setThreadPool(tpool);

            webServer.setHandler(new AbstractHandler() {
                public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
                        final HttpServletResponse response) throws IOException, ServletException {
                    response.setContentType("application/octet-stream");
                    baseRequest.setHandled(true);
                    // Strips the leading slash from the path to get the namespace. For example,
                    // GET /aie.default?id=doc1 looks up "aie.default||doc1".
                    final String storeName = request.getPathInfo().substring(1);
                    final String id = request.getParameter("id");

                    final MemoryContentPointer mcp = map.get(internalId(storeName, id));

                    // An unknown entry answers 404 with an empty body.
                    if (mcp == null) {
                        response.setStatus(404);
                    } else {
                        response.setStatus(200);
                        IOUtils.copyStream(mcp.getStream(), response.getOutputStream());
                        response.getOutputStream().flush();
                    }
                }
            });

            try {
                webServer.start();
            } catch (final Exception ex) {
                // Clearing the field lets a later call try to start again instead of reusing a
                // server that never started.
                webServer = null;
                throw ex;
            }
        }
    }

    /**
     * Builds the shared map key; for example, namespace "aie.default" and id "doc1" give
     * "aie.default||doc1".
     */
    private static String internalId(final String namespace, final String id) {
        return namespace + "||" + id;
    }

    private String internalId(final String id) {
        return internalId(namespace, id);
    }

    public ContentPointer retrieve(final String id) throws BradatoException {
        return map.get(internalId(id));
    }

    public ContentPointer store(final String id, final InputStreamBuilder input)
            throws BradatoException {
        // try-with-resources closes the input stream even when reading fails, and IOException is
        // rethrown as IO_ERROR.
        try (InputStream is = input.createInputStream()) {
            // The namespace is captured at store time, so a later setNamespace call does not
            // change the URI of existing pointers.
            final MemoryContentPointer pointer = new MemoryContentPointer(namespace, id, IOUtils.readAsBytes(is));
            // Storing the same id in the same namespace replaces the earlier content.
            map.put(internalId(id), pointer);
            return pointer;
        } catch (final IOException ioe) {
            throw new BradatoException(ContentStoreError.IO_ERROR, ioe,
                    "error reading stream to save into memory: " + ioe.getMessage());
        }
    }

    public void delete(final String id) throws BradatoException {
        map.remove(internalId(id));
    }

    /**
     * Clears every namespace, not only this instance's.
     */
    public void deleteAll() throws BradatoException {
        map.clear();
    }

    /**
     * Counts entries across all namespaces.
     */
    public long getTotalRecords() {
        return map.size();
    }

    public boolean contains(final String id) {
        return map.containsKey(internalId(id));
    }

    /**
     * Content is fixed at creation, and each getStream call returns a new stream that starts at
     * the first byte.
     */
    protected class MemoryContentPointer implements ContentPointer {
        private final byte[] bytes;
        private final String id;
        private final String namespace;
        private final long modified;

        public MemoryContentPointer(final String namespace, final String id, final byte[] bytes) {
            this.bytes = bytes;
            this.id = id;
            this.namespace = namespace;
            // Entries are only ever replaced whole, so the creation time doubles as the
            // modification time.
            this.modified = System.currentTimeMillis();
        }

        @Override
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }

        public long getSize() {
            return bytes.length;
        }

        public String getId() {
            return id;
        }

        public String getStoreName() {
            return "mock";
        }

        public String getExternalUri() {
            try {
                // Starting the server can throw checked exceptions, which are rethrown here as an
                // unchecked RuntimeException.
                ensureWebServer();
            } catch (final Exception e) {
                throw new RuntimeException();
            }

            // The id is URL-encoded and the namespace is inserted as is; the handler reads them
            // back through the path and the id query parameter.
            return String.format("http://%s:%d/%s?id=%s", IOUtils.getIpAddress(), webServerPort, namespace,
                    StringUtils.urlEncode(id));
        }

        public long getLastModified() {
            return modified;
        }
    }

    /**
     * Affects only later calls; stored entries keep their keys.
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }
}
