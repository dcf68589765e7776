/*
 * Opens each node's file as a zip archive and feeds one document per non-directory entry, with id
 * and source path built as the archive path, "!", and the entry name. Entry content goes to put as
 * a stream opened from the ZipFile, which is closed in finally once every entry has been handled
 * or an error occurs.
 */
package com.bradato.connector;

import com.bradato.connector.visitor.TreeNode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This connector reads inputs that are zipfiles, and emits each file separately.
 */
public class ZipFileConnector extends AbstractFileScanner {

    @Override
    protected void crawlFile(TreeNode node) throws BradatoException {
        ZipFile zipFile = null;
        try {
            // The node handle must be a Path; any other handle type throws ClassCastException,
            // which this catch does not handle.
            File file = ((Path)node.getHandle()).toFile();
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                log.debug("Processing ZipEntry %s", ze.getName());
                if (ze.isDirectory()) {
                    // not feeding directories
                    System.err.println("Directory: " + ze.getName());
                    continue;
                }
                String fullPath = node.getAbsolutePath()+ "!" + ze.getName();
                IngestDocument doc = new IngestDocument(fullPath);
                // path is complicated
                doc.setField(this.filenameField, node.getName()+ "!" + ze.getName());
                doc.setField(this.sourcepathField, fullPath);
                // Takes the later of the archive's and the entry's modification times, e.g.
                // archive at 2000 ms and entry at 1500 ms gives 2000; an unspecified entry time of
                // -1 falls back to the archive time.
                doc.setField(this.dateField, new Date(Math.max(file.lastModified(), ze.getTime())));
                // ZipEntry.getSize returns -1 when the size is not known, and that value is stored
                // as is.
                doc.setField(this.sizeField, ze.getSize());
                doc.setField(this.outputField, put(doc.getId(), zipFile.getInputStream(ze)));
                super.feed(doc);
            }
        } catch (IOException e) {
            throw new BradatoException(ConnectorError.CRAWL_FILE_FAILED, e, "Error crawling zipfile: %s", node.getAbsolutePath());
        } finally {
            IOUtils.close(zipFile);
        }
    }
}
