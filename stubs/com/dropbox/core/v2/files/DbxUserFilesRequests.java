// Stand-in for the Dropbox SDK (see README): the file calls, done on the client's local folder.
// Paths are Dropbox paths: "" is the root, "/incoming/a.amr" a file in a folder.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DbxUserFilesRequests {
    private final File mRoot;

    public DbxUserFilesRequests(File root) {
        mRoot = root;
    }

    private File resolve(String path) {
        return path.isEmpty() ? mRoot : new File(mRoot, path);
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        File[] files = resolve(path).listFiles();
        if (files == null) {
            throw new DbxException("path/not_found/: " + path);
        }
        List<Metadata> entries = new ArrayList<>();
        for (File file : files) {
            entries.add(new Metadata(file.getName(), (path + "/" + file.getName()).toLowerCase()));
        }
        return new ListFolderResult(entries);
    }

    public void createFolder(String path) throws DbxException {
        if (!resolve(path).mkdir()) {
            throw new DbxException("path/conflict/folder: " + path);
        }
    }

    public void delete(String path) throws DeleteErrorException, DbxException {
        // A folder that still holds files is not deleted here and throws, unlike Dropbox, which
        // deletes a folder with its contents.
        if (!resolve(path).delete()) {
            throw new DeleteErrorException("path_lookup/not_found/: " + path);
        }
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(resolve(path));
    }

    public Downloader download(String path) throws DbxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DbxException("path/not_found/: " + path);
        }
        return new Downloader(file);
    }

    public static class UploadBuilder {
        private final File mFile;

        UploadBuilder(File file) {
            mFile = file;
        }

        /**
         * The mode is ignored, so an existing file is always overwritten, whatever the SDK would
         * do with that mode.
         */
        public UploadBuilder withMode(WriteMode mode) {
            return this;
        }

        public void uploadAndFinish(InputStream in) throws DbxException, IOException {
            if (!mFile.getParentFile().isDirectory()) {
                throw new DbxException("path/not_found/: " + mFile.getName());
            }
            try (OutputStream out = new FileOutputStream(mFile)) {
                copy(in, out);
            }
        }
    }

    public static class Downloader {
        private final File mFile;

        Downloader(File file) {
            mFile = file;
        }

        public void download(OutputStream out) throws DbxException, IOException {
            try (InputStream in = new FileInputStream(mFile)) {
                copy(in, out);
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
