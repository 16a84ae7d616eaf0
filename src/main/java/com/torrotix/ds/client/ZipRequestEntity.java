/*
 * Streams the files listed by a FileLister as a zip archive in an HTTP request body. writeTo wraps
 * the request output in a ZipOutputStream and lists the files. For each file it opens a zip entry
 * named by the listed path, copies the bytes of that path resolved against the lister's base
 * directory, and closes the entry. The archive is built while it is written, so the content length
 * is reported as unknown and the body can only be produced through writeTo.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ZipRequestEntity extends AbstractHttpEntity {

    private FileLister lister;

    public ZipRequestEntity(FileLister lister) {
        this.lister = lister;
        setContentType("application/zip");
    }

    @Override
    public long getContentLength() {
        // -1 marks the length as unknown, because the compressed size exists only once writing has
        // finished.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        // Each writeTo call lists and reads the files again, so the body can be produced more than
        // once.
        return true;
    }

    @Override
    public void writeTo(OutputStream requestOutput) throws IOException {
        ZipOutputStream zipOutput = new ZipOutputStream(requestOutput);
        writeAllFilesToStream(zipOutput);
        zipOutput.flush();
        // Closing writes the zip's trailing directory, and it also closes requestOutput.
        zipOutput.close();
    }

    private void writeAllFilesToStream(ZipOutputStream zipOutput) throws IOException,
            FileNotFoundException {
        for (TypedFile typedFile : lister.list()) {
            addZipEntryForFile(zipOutput, typedFile);
        }
    }

    private void addZipEntryForFile(ZipOutputStream zipOutput, TypedFile typedFile)
            throws FileNotFoundException, IOException {
        String filePath = typedFile.path();
        File base = lister.base();
        // Listed paths are relative to the lister's base directory, and the same relative path
        // names the entry.
        File file = new File(base, filePath);
        zipOutput.putNextEntry(getZipEntry(filePath, file));
        writeFileToStream(zipOutput, file);
        zipOutput.closeEntry();
    }

    private void writeFileToStream(ZipOutputStream zipOutput, File file)
                throws FileNotFoundException, IOException {
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fileInput.read(buf)) > 0) {
                zipOutput.write(buf, 0, len);
            }
        }
        finally {
            IO.close(fileInput);
        }
    }

    private ZipEntry getZipEntry(String filePath, File file) {
        ZipEntry entry = new ZipEntry(filePath);
        entry.setTime(file.lastModified());
        // The size is read before copying, and ZipOutputStream checks it against the bytes written
        // when the entry closes.
        entry.setSize(file.length());
        return entry;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Content exists only as output streamed by writeTo.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

}
