/*
 * Treats each input node as a gzip-compressed tar archive and feeds one IngestDocument per regular
 * entry it keeps. Entries are skipped if they are directories, larger than 5,000,000 bytes, or
 * have names that do not fully match the filename pattern. Each kept entry is read entirely into
 * memory, handed to put under the document id, and then fed. setFilenamePattern keeps the pattern
 * string and the compiled Pattern in step.
 */
package com.bradato.connector;

import com.bradato.connector.visitor.TreeNode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.IOUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * This connector reads inputs that are gzip tarfiles, and emits each file separately.
 */
public class TarFileConnector extends AbstractFileScanner {

    /**
     * The default ".*" matches every entry name; the Pattern is compiled once here and replaced
     * only through setFilenamePattern.
     */
    private String filenamePattern = ".*";
    private Pattern pattern = Pattern.compile(filenamePattern);

    @Override
    protected void crawlFile(TreeNode node) throws BradatoException {
        InputStream raw = null;
        GZIPInputStream is = null;
        TarArchiveInputStream tais = null;
        try {
            InputStreamBuilder builder = node.getInput();
            // A node with no input builder yields no documents and opens no streams.
            if (builder == null) {
                return; // cannot read directories
            }
            raw = builder.createInputStream();
            is = new GZIPInputStream(raw);
            tais = new TarArchiveInputStream(is);
            TarArchiveEntry te;
            // Each getNextTarEntry call positions the stream at that entry's data, so the reads
            // below consume only the current entry and a skipped entry's data is passed over on
            // the next call.
            while ((te = tais.getNextTarEntry()) != null) {
                if (te.isDirectory()) {
                    // not feeding directories
                    System.err.println("Directory: " + te.getName());
                    continue;
                }
                // suppress big files
                if (te.getSize() > 5000000l) {
                    // For example, an entry of 6,000,000 bytes is skipped here and never buffered.
                    log.debug("Suppressed entry %s: (size=%d is too big)", te.getName(), te.getSize());
                    continue;
                }
                // suppress non matching
                if (!pattern.matcher(te.getName()).matches()) {
                    log.trace("Does not match pattern: " + te.getName());
                    continue;
                }
                // matches() needs the whole name to match, so a pattern ".*\.txt" accepts
                // "dir/a.txt" while "txt" rejects it.
                log.debug("Processing TarEntry %s", te.getName());
                // For archive /data/a.tgz and entry docs/x.txt, the id and source path are
                // "/data/a.tgz!docs/x.txt", while the filename field uses the node name, giving
                // "a.tgz!docs/x.txt".
                String fullPath = node.getAbsolutePath()+ "!" + te.getName();
                IngestDocument doc = new IngestDocument(fullPath);
                // path is complicated
                doc.setField(this.filenameField, node.getName()+ "!" + te.getName());
                doc.setField(this.sourcepathField, fullPath);
                // The size limit above keeps this value well within int range, so the cast keeps
                // the exact byte count.
                int size = (int) te.getSize();
                doc.setField(this.sizeField, size);
                byte[] bytes = new byte[size];
                int offset = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full; a
                // negative result first means the archive ended early, and the EOFException
                // becomes the BradatoException below.
                while (offset < size) {
                    int read = tais.read(bytes, offset, size-offset);
                    if (read < 0) {
                        throw new EOFException("Truncated entry " + te.getName());
                    }
                    offset += read;
                }
                doc.setField(this.outputField, put(doc.getId(), bytes));
                super.feed(doc);
            }
        } catch (IOException e) {
            // One bad or truncated archive stops processing of the rest of that archive, but
            // documents already fed from it stay fed.
            throw new BradatoException(ConnectorError.CRAWL_FILE_FAILED, e, "Error crawling zipfile: %s", node.getAbsolutePath());
        } finally {
            // The streams are closed from outermost to innermost, and each close failure is
            // ignored so the remaining streams still get closed.
            if (tais != null) {
                try {
                    tais.close();
                } catch (IOException ignore) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            IOUtils.close(raw);
        }
    }

    @ConfigurationOption(longOpt = "filename-pattern")
    public String getFilenamePattern() {
        return filenamePattern;
    }

    /**
     * Both fields change together here; entry matching uses the compiled Pattern, not the string.
     */
    public void setFilenamePattern(String pattern) {
        this.filenamePattern = pattern;
        this.pattern = Pattern.compile(pattern);
        log.info("set pattern to %s", filenamePattern);
    }

}
