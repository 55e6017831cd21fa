/*
 * Keeps scanned document files on disk, one folder per document id under a base folder that a
 * preference can move, and handles deleting, listing, naming, renaming and exporting them. Every
 * path is resolved again on each call through getBaseDir, getDocumentDir and getDocumentFile, so a
 * changed preference affects later calls at once. makeUniqueName checks a candidate name against
 * the base names of every .jpg and .pdf returned by listDocumentFiles. renameDocument and
 * importDocuments both rely on it to avoid clashes.
 */
package io.gallero.sdk.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device.AppDirectories;
import app.device.logging.Logger;
import app.device.logging.LoggerFactory;

import io.gallero.sdk.entity.Document;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocumentFileStore {

    private static final String THUMBNAIL_DIR = "thumbnail";
    private static final String DOCUMENTS_DIR = "snapping_documents";

    /**
     * Builds a page name from the base path, the page number in parentheses with no space, and the
     * extension, so "/b/a1/scan" and page 3 give "/b/a1/scan(3).jpg".
     */
    private static final String NAME_FORMAT = "%s(%d)%s";
    /**
     * Ends in a dot so the extension can be appended directly: "scan" + " (1)." + "pdf" gives
     * "scan (1).pdf".
     */
    private static final String COPY_SUFFIX = " (1).";

    private final Logger logger = LoggerFactory.getLogger();

    private final Context context;
    private final SharedPreferences preferences;

    public DocumentFileStore(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * listFiles returns null for a missing folder, a plain file or an I/O error, and each of those
     * counts as having no files.
     */
    public boolean hasFiles(File parent) {
        if (parent != null && parent.exists()) {
            File[] files = parent.listFiles();
            if (files != null && files.length >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the document's whole folder, with its contents, through commons-io.
     */
    public void deleteDocument(String documentId) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(getDocumentDir(documentId));
    }

    /**
     * Failures are logged and not thrown, so callers cannot tell whether the page is gone.
     */
    public void removePage(String documentId, String name) {
        try {
            org.apache.commons.io.FileUtils.forceDelete(getDocumentFile(documentId, name));
            // Must run after the page is deleted, so the folder is removed when that page was its
            // last file.
            if (!hasFiles(getDocumentDir(documentId))) {
                org.apache.commons.io.FileUtils.forceDelete(getDocumentDir(documentId));
            }

        } catch (IOException e) {
            logger.logException(e);
        }
    }

    public void deleteThumbnail(String documentId) {
        try {
            org.apache.commons.io.FileUtils.forceDelete(getThumbnailFile(documentId));
        } catch (IOException e) {
            logger.logException(e);
        }
    }

    public File getDocumentDir(String documentId) throws IOException {
        return AppDirectories.getDirectory(getBaseDir().getPath(), documentId);
    }

    public File getDocumentFile(String documentId, String name) throws IOException {
        return org.apache.commons.io.FileUtils.getFile(getDocumentDir(documentId), name);
    }

    /**
     * A non-empty CUSTOM_SDK_FILES_PATH preference replaces the app's "gallero-sdk" directory as
     * the root. Either way documents live under "snapping_documents".
     */
    public File getBaseDir() throws IOException {
        String path = preferences.getString("CUSTOM_SDK_FILES_PATH", "");

        if (!path.isEmpty()) {
            return AppDirectories.getDirectory(path, DOCUMENTS_DIR);
        } else {
            return AppDirectories.getDirectory(AppDirectories.getInternalDirectory(context, "gallero-sdk").getPath(), DOCUMENTS_DIR);
        }
    }

    /**
     * Goes one level down: each child of the base folder is read as a document folder, and only
     * files ending in ".jpg" or ".pdf" are collected.
     */
    public List<File> listDocumentFiles() throws IOException {
        List<File> files = new ArrayList<>();
        for (File dir : getBaseDir().listFiles()) {
            files.addAll(Arrays.asList(dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jpg") || name.endsWith(".pdf");
                }
            })));
        }
        return files;
    }

    public String getPageFileName(int pageNumber, Document document) throws IOException {
        // Starts from the document's own file path without its extension, so a document "scan.pdf"
        // with id "a1" and page 2 gives "<base>/a1/scan(2).jpg", a full path and not just a name.
        String baseDir = org.apache.commons.io.FilenameUtils.removeExtension(getDocumentFile(document.id, document.name).getPath());
        return String.format(NAME_FORMAT, baseDir, pageNumber, ".jpg");
    }

    /**
     * Resolves to <base>/<documentId>/thumbnail, which is inside the document's folder.
     */
    public File getThumbnailFile(String documentId) throws IOException {
        return org.apache.commons.io.FileUtils.getFile(getBaseDir(), documentId, THUMBNAIL_DIR);
    }

    // Raises the " (n)" suffix until no stored file has the same base name.
    public String makeUniqueName(String text) {
        while (true) {
            String ext = org.apache.commons.io.FilenameUtils.getExtension(text);
            ext = TextUtils.isEmpty(ext) ? "" : "." + ext;
            String name = org.apache.commons.io.FilenameUtils.getBaseName(text);
            boolean unique = true;
            int lastParen = name.lastIndexOf("(");
            // lastSpace holds the index of the last ")", despite its name.
            int lastSpace = name.lastIndexOf(")");
            Integer suffix = 0;
            String baseParen = org.apache.commons.io.FilenameUtils.getBaseName(text);
            // The number is parsed only when ")" follows "("; for "scan (a)" parsing fails, so
            // suffix stays 0 and the base is the whole name.
            if ((lastParen >= 0) && (lastSpace >= 0) && (lastSpace > lastParen)) {
                try {
                    String numStr = name.substring(lastParen + 1, lastSpace);
                    suffix = Integer.valueOf(numStr);
                    // A single space before "(" is also dropped: "scan (2)" gives base "scan"
                    // and suffix 2.
                    baseParen = name.substring(0, lastParen).replaceAll(" $", "");
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            try {
                for (File document : listDocumentFiles()) {
                    // Compares base names only, across all document folders, so an existing
                    // "scan.jpg" also blocks "scan.pdf". Example: with "scan (2).pdf" stored, the
                    // text "scan (2).pdf" yields base "scan" and suffix 2, so the next candidate
                    // is "scan (3).pdf".
                    if (org.apache.commons.io.FilenameUtils.getBaseName(document.getName()).equals(name)) {
                        unique = false;
                        text = baseParen + " (" + (suffix + 1) + ")" + ext;
                        break;
                    }
                }
                if (unique) {
                    return text;
                }
            } catch (IOException e) {
                logger.logException(e);
                return text;
            }
        }
    }

    public void importDocuments(String importedPath, List<Document> docs) {
        // With an empty path the destination is each document's own folder, which matches the
        // canonical check below, so every document is skipped.
        boolean includeImportedPath = !TextUtils.isEmpty(importedPath);

        for (Document document : docs) {
            try {
                String pageFileName = document.name;
                String outputDocId = document.id;
                File destinationDir = includeImportedPath ? new File(importedPath) : getDocumentDir(outputDocId);
                // Canonical paths make relative or linked spellings of the same folder compare
                // equal.
                if (destinationDir.getCanonicalFile().equals(getDocumentDir(outputDocId).getCanonicalFile())) {
                    continue;
                }
                File destinationPath = org.apache.commons.io.FileUtils.getFile(destinationDir, pageFileName);
                // On a clash in the destination, the source file is first renamed in its own
                // folder to "name (1).ext", made unique against the store, and that new name is
                // what gets moved.
                if (destinationPath.exists()) {
                    String ext = org.apache.commons.io.FilenameUtils.getExtension(pageFileName);
                    String name = org.apache.commons.io.FilenameUtils.getBaseName(pageFileName);
                    String newName = makeUniqueName(name + COPY_SUFFIX + ext);
                    renameDocument(outputDocId, pageFileName, newName);
                    pageFileName = newName;
                }
                File outputFile = getDocumentFile(outputDocId, pageFileName);
                // With the true flag, commons-io creates the destination folder when it is
                // missing. A failure here is logged and the loop goes on to the next document.
                org.apache.commons.io.FileUtils.moveFileToDirectory(outputFile, destinationDir, true);
            } catch (IOException e) {
                logger.logException(e);
            }
        }
    }

    /**
     * newName is made unique first, so the file may end up under a different name than the one
     * passed in. The result is File.renameTo's success flag.
     */
    public boolean renameDocument(final String documentId, String oldName, String newName) throws IOException {
        newName = makeUniqueName(newName);
        final File newFile = getDocumentFile(documentId, newName);
        final File oldFile = getDocumentFile(documentId, oldName);
        return oldFile.renameTo(newFile);
    }

}
