/*
 * Copies the EQ template from the test resources to its fixed device path. Before the copy it
 * records the earlier file's bytes and whether the directory existed, so restore, called once
 * after the test, can put both back.
 */
package com.meltelin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Puts the shipped EQ template where the code reads it on the device, and the machine back after. */
final class EqTemplateFile {
    static final Path PATH = Paths.get("/Reserve0/audio_sw_eq_param.xml");
    private final boolean mDirExisted;
    private final byte[] mSaved;

    EqTemplateFile() throws IOException {
        mDirExisted = Files.isDirectory(PATH.getParent());
        mSaved = Files.exists(PATH) ? Files.readAllBytes(PATH) : null;
        // The directory must exist before the copy, which replaces any earlier file whose bytes
        // were saved above.
        Files.createDirectories(PATH.getParent());
        try (InputStream template = EqTemplateFile.class.getResourceAsStream("/audio_sw_eq_param.xml")) {
            Files.copy(template, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void restore() throws IOException {
        if (mSaved != null) {
            Files.write(PATH, mSaved);
        } else {
            Files.deleteIfExists(PATH);
        }
        Files.deleteIfExists(Paths.get(PATH + ".tmp"));
        if (!mDirExisted) {
            // deleteIfExists throws DirectoryNotEmptyException if other files are left in the
            // directory.
            Files.deleteIfExists(PATH.getParent());
        }
    }
}
