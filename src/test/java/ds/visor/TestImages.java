package ds.visor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

//Makes the tests' images at run time and waits for the visor's loader
final class TestImages {

    //Writes an image of the given size, in the format its extension names
    static File write(File dir, String name, int w, int h) throws IOException {
        File file = new File(dir, name);
        // The format name is whatever follows the last dot, lowercased, and is also passed to
        // ImageIO.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // Both svg and svgz are written as the same SVG text.
        if (ext.startsWith("svg")) {
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\">"
                    + "<rect width=\"" + w + "\" height=\"" + h + "\" fill=\"#3060c0\"/>"
                    + "<circle cx=\"" + w / 2 + "\" cy=\"" + h / 2 + "\" r=\"" + h / 3 + "\" fill=\"#ffffff\"/></svg>";
            OutputStream fileOut = new FileOutputStream(file);
            // For svgz the text is gzipped, and closing the gzip stream also closes the file
            // stream.
            try (OutputStream out = ext.equals("svgz") ? new GZIPOutputStream(fileOut) : fileOut) {
                out.write(svg.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // The image has no alpha channel, so formats without one, such as jpg, can be written
            // too.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(200, 60, 40));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ImageIO.write(img, ext, file);
        }
        return file;
    }

    //Writes n png images img00.png, img01.png ..., image i being 20 + i pixels wide
    static File[] pngs(File dir, int n) throws IOException {
        File[] files = new File[n];
        for (int i = n - 1; i >= 0; i--) {
            // %02d keeps the names in index order up to 100 images, and img02.png comes out 22
            // pixels wide.
            files[i] = write(dir, String.format("img%02d.png", i), 20 + i, 16);
        }
        return files;
    }

    //Opens the folder in a new visor, as -fold does, once its first page is loaded
    static Visor open(File dir) throws InterruptedException {
        Visor visor = new Visor();
        visor.openDir(dir);
        await(visor);
        return visor;
    }

    //Waits for the page or image loader that the visor started last
    static void await(Visor visor) throws InterruptedException {
        // The wait stops after 20 seconds, so a stuck loader makes the checks fail instead of
        // hanging.
        visor.loader.join(20000);
    }

    //Waits for a task queued on the visor's TaskQueue to end
    static void await(Task task) throws InterruptedException {
        // This is 2000 waits of 10 ms, about 20 seconds, and a progress of 1 means the task has
        // ended.
        for (int i = 0; i < 2000 && task.getProgress() < 1; i++) {
            Thread.sleep(10);
        }
    }
}
