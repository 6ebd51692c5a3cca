/*
 * Draws the buttons into an off-screen image, feeding them one frame at a time with pointer
 * position and press state, and exercises the error console by writing to System.err. Both run
 * without showing a window.
 */
package ds.visor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

//The buttons that every action goes through, and the error console
class ControlsTest {

    @Test
    void buttonAnswersOnceOnTheReleaseAfterAPressInsideIt() {
        Graphics2D g = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // The button's rectangle spans x 10 to 70 and y 10 to 34, so 20,20 is inside it and 150,80
        // is outside. drawButton returns true only on the release frame that follows a press
        // inside, with the release also inside. The frame after that returns false again.
        Button button = new Button();
        //Pressed outside, released inside: no click
        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 150, 80, true, false));
        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 20, 20, false, false));
        //Pressed inside, released outside: no click
        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 20, 20, true, false));
        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 150, 80, false, false));

        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 20, 20, true, false));
        assertTrue(button.drawButton(g, "Next", 10, 10, 60, 24, true, 20, 20, false, false));
        assertFalse(button.drawButton(g, "Next", 10, 10, 60, 24, true, 20, 20, false, false));

        // With the enabled flag false, a press and release inside the button give no click.
        Button disabled = new Button();
        assertFalse(disabled.drawButton(g, "Next", 10, 10, 60, 24, false, 20, 20, true, false));
        assertFalse(disabled.drawButton(g, "Next", 10, 10, 60, 24, false, 20, 20, false, false));
    }

    @Test
    void errorsLandInTheConsoleUnseenUntilMarked() {
        Visor visor = new Visor();
        assertTrue(visor.err.isSeen());

        // The bare CR and the CRLF both come out as a single \n in jtxaerr.
        System.err.print("first\rsecond\r\nthird");

        assertEquals("first\nsecond\nthird", visor.jtxaerr.getText());
        // New text makes the console unseen until markAsSeen is called.
        assertFalse(visor.err.isSeen());
        visor.err.markAsSeen();
        assertTrue(visor.err.isSeen());
    }
}
