/*
 * Queues CopyTask and DeleteTask on the visor's TaskQueue. It waits until the task's progress
 * reaches 1, polling up to 2000 times every 10 ms, then checks the files and the message the task
 * left in visor.msg.
 */
package ds.visor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//The selection menu's copy and delete tasks, run by the visor's own TaskQueue
class TaskTest {
    @TempDir
    File dir;

    @Test
    void copyTaskCopiesTheSelectionOnlyIntoAFolderThatExists() throws Exception {
        // The images sit in their own subfolder, so the copy target lies beside the opened folder
        // rather than inside it.
        File images = new File(dir, "images");
        images.mkdir();
        File[] files = TestImages.pngs(images, 3);
        File target = new File(dir, "target");
        target.mkdir();
        Visor visor = TestImages.open(images);
        visor.selectedFiles.add(files[0]);
        visor.selectedFiles.add(files[2]);
        File[] selection = visor.selectedFiles.toArray(new File[0]);

        Task task = new CopyTask(visor, selection, target);
        visor.queue.put(task);
        TestImages.await(task);

        assertEquals(Visor.bundle.dialog_copy_batch_success_msg, visor.msg);
        // Only the two selected files arrive. They are compared as a set because File.list gives
        // no order.
        assertEquals(Set.of("img00.png", "img02.png"), Set.of(target.list()));
        assertArrayEquals(Files.readAllBytes(files[2].toPath()), Files.readAllBytes(new File(target, "img02.png").toPath()));

        File missing = new File(dir, "missing");
        // The same selection aimed at a folder that doesn't exist raises the folder-not-found
        // message in visor.msg. The folder is not created.
        task = new CopyTask(visor, selection, missing);
        visor.queue.put(task);
        TestImages.await(task);

        assertTrue(visor.msgup);
        assertEquals(Visor.bundle.dialog_folder_not_found_msg, visor.msg);
        assertFalse(missing.exists());
    }

    @Test
    void deleteTaskDeletesTheSelectionAndReloadsTheList() throws Exception {
        File[] files = TestImages.pngs(dir, 4);
        Visor visor = TestImages.open(dir);

        Task task = new DeleteTask(visor, new File[] {files[1], files[2]});
        visor.queue.put(task);
        TestImages.await(task);
        // The list and grid are checked only after the visor's loader has also been joined.
        TestImages.await(visor);

        assertFalse(files[1].exists());
        assertFalse(files[2].exists());
        assertEquals(Visor.bundle.dialog_delete_batch_success_msg, visor.msg);
        // The two survivors keep their order, img00 and then img03, and the grid shrinks to 2
        // thumbnails.
        assertEquals(2, visor.list.getSize());
        assertEquals(files[0], visor.list.getFile(0));
        assertEquals(files[3], visor.list.getFile(1));
        assertEquals(2, visor.thumbs.length);

        //A file that can't be deleted, here one already gone, is reported as such
        task = new DeleteTask(visor, new File[] {files[1]});
        // files[1] was deleted by the first task, so this batch ends with the unable-to-delete
        // message.
        visor.queue.put(task);
        TestImages.await(task);

        assertEquals(Visor.bundle.dialog_delete_batch_unable_msg, visor.msg);
    }
}
