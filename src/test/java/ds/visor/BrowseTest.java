/*
 * Checks the visor against a folder of generated PNGs: paging the thumbnail grid, stepping through
 * single images, zooming by the wheel, and the keys that Control records. Each load is followed by
 * TestImages.await, which joins the visor's last loader thread, so the assertions read the state
 * that loader left. Image i is 20 + i pixels wide, so imgw tells which file was loaded.
 */
package ds.visor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//Paging the grid, stepping through the images, zooming, and the keys
class BrowseTest {
    @TempDir
    File dir;

    @Test
    void pagesMoveAndWrapRoundAndTheBarPicksAPage() throws Exception {
        TestImages.pngs(dir, 11);
        Visor visor = TestImages.open(dir);
        // Eleven images give two pages and a first page of 9 thumbnails, so a page holds nine: 11
        // = 9 + 2.
        assertEquals(2, visor.list.getPages());
        assertEquals(9, visor.thumbs.length);

        // loadPage takes a step from the current page, not a page number: +1 from page 0 goes to
        // page 1.
        visor.loadPage(1);
        TestImages.await(visor);
        assertEquals(1, visor.list.page);
        //The last page holds the rest
        assertEquals(2, visor.thumbs.length);

        // The same +1 from the last page wraps round to page 0.
        visor.loadPage(1);
        TestImages.await(visor);
        assertEquals(0, visor.list.page);

        // Stepping back from page 0 wraps to the last page, which again holds the 2 leftover
        // thumbnails.
        visor.loadPage(-1);
        TestImages.await(visor);
        assertEquals(1, visor.list.page);
        assertEquals(2, visor.thumbs.length);

        //A press and a release on the third quarter of a 4-page bar pick page 3
        Graphics2D g = new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB).createGraphics();
        ScrollBar bar = new ScrollBar();
        // x = 250 on a 400-wide bar split into 4 falls in quarter 250 / 100 = 2, the zero-based
        // index of page 3. The press returns -1, the release returns 2, and the next frame returns
        // -1 again, so a pick is reported once.
        assertEquals(-1, bar.draw(g, 0, 50, 400, 7, 4, 0, 250, 53, true, false));
        assertEquals(2, bar.draw(g, 0, 50, 400, 7, 4, 0, 250, 53, false, false));
        assertEquals(-1, bar.draw(g, 0, 50, 400, 7, 4, 0, 250, 53, false, false));
        //Nothing is picked while the pointer is taken by something else
        bar.draw(g, 0, 50, 400, 7, 4, 0, 250, 53, true, true);
        // With the last flag set for both the press and the release, the release returns -1.
        assertEquals(-1, bar.draw(g, 0, 50, 400, 7, 4, 0, 250, 53, false, true));
    }

    @Test
    void nextAndPrevLoadTheImageAtThatPositionAndWrap() throws Exception {
        File[] files = TestImages.pngs(dir, 3);
        Visor visor = TestImages.open(dir);

        // Going back from the opening image lands on position 2 of 3, the last one; imgw 22
        // confirms img02 was loaded.
        visor.loadImage(visor.list.prevFile());
        TestImages.await(visor);
        assertEquals(2, visor.list.pos);
        assertEquals(22, visor.imgw);
        assertEquals("img02.png", visor.imgname);

        // Going forward from position 2 wraps to position 0, whose image is 20 wide.
        visor.loadImage(visor.list.nextFile());
        TestImages.await(visor);
        assertEquals(0, visor.list.pos);
        assertEquals(20, visor.imgw);

        //A file deleted behind the program's back
        files[1].delete();
        // nextFile moves to position 1, whose file is now gone. loadImage then sets fail and the
        // not-found message instead of throwing to the test.
        visor.loadImage(visor.list.nextFile());
        TestImages.await(visor);
        assertTrue(visor.fail);
        assertEquals(Visor.bundle.image_not_found, visor.errmsg);
    }

    @Test
    void theWheelStepsTheZoomAndStopsAtBothEnds() {
        Visor visor = new Visor();
        // A rotation of -1 steps the zoom up through 2, 4, 6 and 8, then holds at 8. A rotation of
        // +1 steps it down through 6, 4 and 2 to 1, then holds at 1.
        int[] in = {2, 4, 6, 8, 8};
        for (int zoom : in) {
            visor.mouseWheelMoved(wheel(visor, -1));
            assertEquals(zoom, visor.zoom);
        }
        int[] out = {6, 4, 2, 1, 1};
        for (int zoom : out) {
            visor.mouseWheelMoved(wheel(visor, 1));
            assertEquals(zoom, visor.zoom);
        }
    }

    @Test
    void controlSetsItsFlagsOnTheArrowAndEnterKeys() {
        Visor visor = new Visor();
        Control control = visor.control;
        // The flags change only on key release. A letter key sets none of them.
        control.keyReleased(key(visor, KeyEvent.VK_A));
        assertFalse(control.left || control.right || control.enter);
        control.keyReleased(key(visor, KeyEvent.VK_LEFT));
        assertTrue(control.left);
        control.keyReleased(key(visor, KeyEvent.VK_RIGHT));
        assertTrue(control.right);
        control.keyReleased(key(visor, KeyEvent.VK_ENTER));
        assertTrue(control.enter);
    }

    /**
     * A unit-scroll wheel event with scroll amount 3 and the given rotation, at point 10,10 on the
     * visor.
     */
    private static MouseWheelEvent wheel(Visor visor, int rotation) {
        return new MouseWheelEvent(visor, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
    }

    private static KeyEvent key(Visor visor, int code) {
        // A release event carries only the key code, with no character attached.
        return new KeyEvent(visor, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
    }
}
