/*
 * Each test starts from three new PNGs, img00 to img02, in a temporary folder opened in a fresh
 * visor. It then calls the list's rename, copy and delete by index and checks both the disk and
 * the list's entries.
 */
package ds.visor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//The image view's menu, rename, copy and delete, on the visor's list
class ImageMenuTest {
    @TempDir
    File dir;
    File[] files;
    Visor visor;

    @BeforeEach
    void openFolder() throws Exception {
        files = TestImages.pngs(dir, 3);
        visor = TestImages.open(dir);
    }

    @Test
    void renameKeepsTheExtensionAndRefusesATakenName() throws Exception {
        // The new name is given without an extension, and .png is kept. Entry 1 then holds the
        // absolute file of holiday.png.
        visor.list.renameImage(1, "holiday");
        File renamed = new File(dir, "holiday.png");
        assertTrue(renamed.exists());
        assertFalse(files[1].exists());
        assertEquals(renamed.getAbsoluteFile(), visor.list.getFile(1));

        //Visor tells this case by the exception's message
        Exception ex = assertThrows(Exception.class, () -> visor.list.renameImage(1, "img00"));
        assertEquals("Dest file already exists", ex.getMessage());
        assertTrue(renamed.exists());

        //A rename the file system refuses, here a name too long, leaves the file and its entry as they were
        assertThrows(Exception.class, () -> visor.list.renameImage(1, "x".repeat(300)));
        assertTrue(renamed.exists());
        // Entry 1 still points at holiday.png after the failed rename.
        assertEquals(renamed.getAbsoluteFile(), visor.list.getFile(1));
    }

    @Test
    void copyRefusesAFileAlreadyInTheTargetFolder() throws Exception {
        File target = new File(dir, "target");
        target.mkdir();
        // The copy keeps the file name, and its bytes match the source exactly.
        visor.list.copy(2, target);
        File copied = new File(target, "img02.png");
        assertArrayEquals(Files.readAllBytes(files[2].toPath()), Files.readAllBytes(copied.toPath()));

        //Visor tells this case by the exception's message
        Exception ex = assertThrows(Exception.class, () -> visor.list.copy(2, target));
        assertEquals("File already exists", ex.getMessage());
    }

    @Test
    void deleteRemovesTheFileAndShrinksTheList() throws Exception {
        // Deleting entry 1 shifts later entries down by one, so img02 becomes index 1.
        visor.list.deleteImage(1);
        assertFalse(files[1].exists());
        assertEquals(2, visor.list.getSize());
        assertEquals(files[2], visor.list.getFile(1));

        files[0].delete();
        // An entry whose file has already left the disk fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> visor.list.deleteImage(0));
    }
}
