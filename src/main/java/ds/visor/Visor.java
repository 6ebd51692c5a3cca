/*
 * Implements an image browser panel that paints everything itself: a 3×3 grid of a folder's
 * thumbnails, a single-image viewer with stepped zoom and drag panning, a pop-up menu, modal
 * messages and an error console. The mouse listeners and the Control key listener only set flags
 * and record positions; a repainter thread calls repaint about every 20 ms, and each
 * paintComponent pass runs processPointer, then draws and reacts to those flags, clearing each
 * flag it acts on so one click acts once. Folder pages and single images load on a loader thread
 * through ImageList, which fills loading, fail, errmsg, thumbs and img for the painter to read.
 * Copies and deletions either run in their own threads or go to a TaskQueue as CopyTask or
 * DeleteTask, whose progress shows through currentTask. start begins repainting and, unless
 * openDir ran first, opens the default picture folder.
 */
package ds.visor;

import ds.comps.AreaStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Visor extends JPanel implements MouseListener, MouseWheelListener {
    
    /**
     * Static and shared by every instance; most user-visible text drawn or shown by this panel is
     * read from its fields.
     */
    static TagsBundle bundle = new TagsBundle();
    
    //Drawing
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    /**
     * Graphics of the current paint pass; it is only valid while paintComponent and the draw
     * helpers it calls are running.
     */
    Graphics2D rd;
    /**
     * Metrics of the font last set through useFont; all text centering reads it, so useFont must
     * run before the first stringWidth call of a pass.
     */
    FontMetrics ftm;
    
    //Images
    Image[] thumbs;
    /**
     * Full-size image shown in view 1; on reload it is flushed only when cacheEnabled is false.
     */
    Image img;
    
    //Texts
    String errmsg, imgname;
    
    //Icons
    Image img_about, img_copyto, img_delete, img_edit, img_home, img_reload, img_cache, img_selected, img_deselect;
    
    //Message
    boolean msgup = false;
    /**
     * Title and body of the modal box; the body is split on newline characters, one drawn line per
     * part.
     */
    String msgtl = "", msg = "";
    /**
     * Action of the current confirmation or input box, started on its own thread by fireMsgAction
     * when the user accepts.
     */
    Runnable menuaction;
    /**
     * Kind of modal box: 0 shows a message with one accept button, 1 a yes/no confirmation, 2 a
     * text input with accept and cancel.
     */
    int ops = 0;
    
    //Menu
    boolean menu = false;
    
    //Modes
    int view = 0;
    
    //File Selection
    ArrayList<File> selectedFiles;
    /**
     * Runs batch copy and delete tasks handed over by copyBatchAction and deleteBatchAction.
     */
    TaskQueue queue;
    /**
     * Task whose description and progress bar are drawn at the bottom; the painter drops it once
     * its progress equals 1.
     */
    Task currentTask;
    /**
     * List index of the first end of a right-click range selection, or -1 while no range is open.
     */
    int batchFileA = -1;
    
    //Placing
    int prevw = 0, prevh = 0;
    /**
     * Panel size, refreshed at the start of every paint pass by processPointer.
     */
    int w, h;
    /**
     * Pixel size of img as reported by the image; the viewer treats a non-positive value as an
     * unsupported format.
     */
    int imgw, imgh;
    /**
     * Zoom factor, always one of 1, 2, 4, 6 or 8; prevz holds the factor of the previous pass so
     * the pan offset can be rescaled when it changes.
     */
    int zoom, prevz = 1;
    /**
     * Pan offset in pixels added to the centered image position; forced to 0 in the grid view and
     * at zoom 1.
     */
    int cx, cy;
    /**
     * Last pointer position used to turn a drag into a pan delta.
     */
    int prevx, prevy;
    /**
     * True while the pointer is over the bottom bar, the open menu or the zoom slider, or while a
     * message is up; hover highlights and panning are suppressed then.
     */
    boolean focusused = false;
    
    //Loading
    boolean loading, fail;
    
    //Pointer
    int mx, my;
    /**
     * Set by a left press and cleared on release or by whichever control acts on the press, so a
     * held button triggers a control once.
     */
    boolean mousedown = false;
    /**
     * Set by a right press; the grid clears it after using it for range selection.
     */
    boolean mouseright = false;
    /**
     * Set by a left double click and cleared at the end of every paint pass, so it only acts when
     * it lands on a thumbnail in that pass.
     */
    boolean mouseaction = false;
    
    //Files
    JFileChooser inputchooser;
    /**
     * Folder whose images are listed; starts at the user's home directory.
     */
    File inputDir = new File(System.getProperty("user.home"));
    /**
     * Set by openDir so that start no longer opens the default folder afterwards.
     */
    boolean onDemand = false;
    
    //Objects
    Control control;
    //Empty until a folder opens, rooted at the first inputDir, so a missing folder falls back to it
    ImageList list = new ImageList(this, inputDir, new File[0]);
    
    //GUI
    Button ant, sig, opn, men, msgOK, msgCancel;
    /**
     * Page scrollbar, drawn only when the list has more than one page.
     */
    ScrollBar scr;
    /**
     * Value of mousedown at the end of the previous drawMenu call; menu items act on release, when
     * this is true and mousedown is already false.
     */
    boolean mpressed = false;
    
    //Error Console
    AreaStream err;
    /**
     * Scroll pane of the error console; kept hidden except while the console is open.
     */
    JScrollPane jscp;
    /**
     * Receives everything written to System.err through err; read-only for the user.
     */
    JTextArea jtxaerr;
    /**
     * Text field of input boxes; shown and positioned only while an input box is drawn.
     */
    JTextField jinput;
    /**
     * showingerr is true while the error console panel is open.
     */
    boolean shownerr = false, showingerr = false;
    
    //Threads
    Thread repainter;
    /**
     * Current page or image loading thread; starting a new load stops the previous one first.
     */
    Thread loader;
    
    //Constants
    final Font font = new Font("Verdana", Font.PLAIN, 14);
    /**
     * Font of modal box titles; font is used for every other text.
     */
    final Font titleFont = new Font("Verdana", Font.BOLD, 18);
    
    //Parameters
    boolean cacheEnabled = true;
    
    /**
     * Null layout lets paintComponent place the console and the input field with setBounds on each
     * pass. Icons load from the img folder beside this class, and the panel starts in a loading,
     * failed state showing the waiting text until a folder is opened.
     */
    public Visor() {
        setLayout(null);
        setFocusable(true);
        addMouseWheelListener(this);
        addMouseListener(this);
        queue = new TaskQueue(this);
        selectedFiles = new ArrayList<>();
        jtxaerr = new JTextArea();
        jinput = new JTextField("Abc");
        jscp = new JScrollPane(jtxaerr);
        add(jscp);
        add(jinput);

        jtxaerr.setVisible(true);
        jtxaerr.setEditable(false);

        jinput.setForeground(new Color(0, 0, 0));
        jinput.setEditable(true);
        jinput.setFocusable(true);

        jscp.setVisible(false);
        control = new Control();

        err = new AreaStream(jtxaerr);

        // From here on stack traces and other standard error output go to the console text area;
        // the red badge is drawn while err.isSeen() is false.
        System.setErr(new PrintStream(err));
        addKeyListener(control);

        inputchooser = new JFileChooser(inputDir);
        inputchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        ant = new Button();
        sig = new Button();
        opn = new Button();
        men = new Button();
        msgOK = new Button();
        msgCancel = new Button();
        scr = new ScrollBar();

        // getResource resolves these relative to the ds/visor package of this class.
        img_about = new ImageIcon(Visor.class.getResource("img/ico_about.png")).getImage();
        img_copyto = new ImageIcon(Visor.class.getResource("img/ico_copyto.png")).getImage();
        img_delete = new ImageIcon(Visor.class.getResource("img/ico_delete.png")).getImage();
        img_edit = new ImageIcon(Visor.class.getResource("img/ico_edit.png")).getImage();
        img_home = new ImageIcon(Visor.class.getResource("img/ico_home.png")).getImage();
        img_reload = new ImageIcon(Visor.class.getResource("img/ico_reload.png")).getImage();
        img_cache = new ImageIcon(Visor.class.getResource("img/ico_cache.png")).getImage();
        img_selected = new ImageIcon(Visor.class.getResource("img/ico_selected.png")).getImage();
        img_deselect = new ImageIcon(Visor.class.getResource("img/ico_deselect.png")).getImage();

        // Zoom must start at 1, one of the only values the wheel and slider move between.
        zoom = 1;
        loading = true;
        fail = true;
        errmsg = bundle.waiting;
    }
    
    @Override
    public void mouseWheelMoved(MouseWheelEvent evt) {
        // Wheel up steps 1 → 2 → 4 → 6 → 8 and wheel down steps back; at 8 or 1 the step does
        // nothing. For example zoom 4 with a negative rotation becomes 6; the pan offset is
        // rescaled to match in the next processPointer.
        if (evt.getPreciseWheelRotation() < 0) {
            if (zoom == 1) {
                zoom = 2;
            } else if (zoom == 2) {
                zoom = 4;
            } else if (zoom == 4) {
                zoom = 6;
            } else if (zoom == 6) {
                zoom = 8;
            }
        } 
        // Checked separately from the zoom-in branch; a rotation of exactly 0 changes nothing.
        if (evt.getPreciseWheelRotation() > 0) {
            if (zoom == 8) {
                zoom = 6;
            } else if (zoom == 6) {
                zoom = 4;
            } else if (zoom == 4) {
                zoom = 2;
            } else if (zoom == 2) {
                zoom = 1;
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        // The press position is the starting point for the drag deltas processPointer adds to the
        // pan offset.
        if (evt.getButton() == MouseEvent.BUTTON1) {
            mousedown = true;
            Point p = evt.getPoint();
            prevx = p.x;
            prevy = p.y;
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            mouseright = true;
            Point p = evt.getPoint();
            prevx = p.x;
            prevy = p.y;
        }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        // Each button clears only its own flag, so releasing one button leaves the other held.
        if (evt.getButton() == MouseEvent.BUTTON1) {
            mousedown = false;
        }
        if (evt.getButton() == MouseEvent.BUTTON3) {
            mouseright = false;
        }
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON1) {
            // Only a left double click counts; the painter opens the thumbnail under the pointer
            // when it sees the flag.
            if (evt.getClickCount() == 2) {
                mouseaction = true;
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent evt) {}

    @Override
    public void mouseExited(MouseEvent evt) {}
    
    public void start() {
        // Repaint loop aiming at one pass every 20 ms: the time spent in an iteration is
        // subtracted from 20, so an iteration taking 3 ms sleeps 17 ms, and one taking 20 ms or
        // more does not sleep.
        repainter = new Thread("Visor repainter") {
            @Override
            public void run() {
                // stop sets repainter to null, which ends this loop at its next check; the console
                // stream is closed after it ends.
                while (repainter != null) {
                    long l = System.currentTimeMillis();
                    if (isShowing()) {
                        repaint();
                    }
                    
                    l = 20 - (System.currentTimeMillis() - l);
                    if (l > 0) {
                        try {
                            Thread.sleep(l);
                        } catch (InterruptedException ex) {}
                    }
                }
                err.close();
            }
        };
        
        // The default folder is opened on the calling thread before repainting begins.
        if (!onDemand) {
            openMainDir();
        }
        repainter.start();
    }
    
    public void stop() {
        // Ending the loop is deferred to the repainter's next check; nothing is interrupted.
        repainter = null;
    }
    
    public void openMainDir() {
        // Prefers the Pictures folder under the home directory and falls back to the home
        // directory when it does not exist.
        inputDir = new File(System.getProperty("user.home") + "/Pictures");
        if (!inputDir.exists()) {
            inputDir = new File(System.getProperty("user.home"));
        }
        list = ImageList.obtainFor(this, inputDir);
        // An empty folder skips the loader entirely and goes straight to the failed state with the
        // no-images text.
        if (list.getSize() > 0) {
            loadPage(0);
        } else {
            loading = false;
            fail = true;
            errmsg = bundle.no_images;
            repaint();
            mousedown = false;
        }
    }
    
    /**
     * Loads the image at list.pos, not imgFile itself, which supplies only the displayed name;
     * list.pos must already refer to imgFile. Zoom and pan are reset so every image opens centered
     * at 1x.
     */
    public void loadImage(final File imgFile) {
        // Only one loader runs at a time; a load still in progress is stopped.
        if (loader != null) {
            loader.stop();
        }
        
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Switches to the viewer before loading so the painter shows the image-loading
                    // text instead of the grid.
                    view = 1;
                    loading = true;
                    fail = false;
                    if (img != null) {
                        // With caching enabled the previous image is left unflushed.
                        if (!cacheEnabled) {
                            img.flush();
                        }
                    }
                    img = null;
                    thumbs = null;
                    mouseaction = false;
                    repaint();
                    imgname = imgFile.getName();
                    zoom = 1;
                    cx = 0;
                    cy = 0;
                    // A null result means no image could be read and sets the not-found message.
                    img = list.obtainImage(list.pos);
                    if (img == null) {
                        fail = true;
                        errmsg = bundle.image_not_found;
                        return;
                    }
                    // getWidth and getHeight with no observer return -1 while the size is unknown,
                    // which the painter reports as unsupported format.
                    imgw = img.getWidth(null);
                    imgh = img.getHeight(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fail = true; 
                    // Exceptions and Errors both end in the failed state with their text appended
                    // to the message.
                    errmsg = bundle.image_load_error + ex;
                } catch (ThreadDeath ex) {
                    
                } catch (Error ex) {
                    ex.printStackTrace();
                    fail = true; 
                    errmsg = bundle.image_load_error + ex;
                } finally {
                    // Runs even when the thread was stopped, so loading is always cleared and the
                    // painter leaves the loading text.
                    loading = false;
                    repaint();
                    System.gc();
                }
            }  
        }, "Img loader: " + imgFile.getName());
        loader.start();
    }
    
    /**
     * Loads a page of thumbnails: a positive mov asks ImageList for the next page, 0 for the first
     * and a negative value for the previous one. Grid state is cleared first so the painter shows
     * only the loading overlay until thumbs arrives.
     */
    public void loadPage(final int mov) {
        if (loader != null) {
            loader.stop();
        }
        
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loading = true;
                    fail = false;
                    img = null;
                    thumbs = null;
                    mouseaction = false;
                    // Every page load returns to the grid view, including those started from the
                    // viewer.
                    view = 0;
                    repaint();
                    if (mov >= 1) {
                        thumbs = list.nextPage();
                    } else if (mov == 0) {
                        thumbs = list.firstPage();
                    } else if (mov <= -1) {
                        thumbs = list.prevPage();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fail = true; 
                    errmsg = bundle.folder_load_error + ex;
                } catch (ThreadDeath ex) {
                    
                } catch (Error ex) {
                    ex.printStackTrace();
                    fail = true; 
                    errmsg = bundle.folder_load_error + ex;
                } finally {
                    loading = false;
                    repaint();
                    System.gc();
                }
            }  
        }, "Page loader: " + inputDir.getName());
        loader.start();
    }
    
    @Override
    public void paintComponent(Graphics g) {
        try {
            // Must run first: it refreshes w, h, the pointer, the pan offset and focusused that
            // the rest of the pass reads.
            processPointer();
            rd = (Graphics2D) g;
            rd.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            useFont(font);
            rd.setColor(new Color(70, 70, 70)); //Background

            rd.fillRect(0, 0, w, h);

            rd.setColor(new Color(250, 250, 250));
            rd.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (view == 0) {
                if (!fail) {
                    // While loading, the grid is still drawn once list.loaded exceeds 1, so
                    // thumbnails appear as they arrive.
                    if (!loading || (loading && list.loaded > 1)) {
                        if (thumbs != null) {
                            // Each cell is a third of the width and a third of the height left
                            // above the bottom bar, which is 28 px tall plus 7 for the scrollbar
                            // when there are several pages. A 900×635 panel with two pages gives
                            // 300×200 cells.
                            int squarew = w / 3;
                            int squareh = (h - (list.pages > 1 ? 35 : 28)) / 3;
                            int xp = 0, yp = 0;
                            boolean highlight = false;
                            for (int i = 0; i < thumbs.length; i++) {
                                // Index into the whole list: page × 9 + row × 3 + column. Page 2,
                                // row 1, column 0 gives 21. xp and yp advance for empty slots too,
                                // so later cells keep their positions.
                                int id = list.page * 9 + yp * 3 + xp;
                                if (thumbs[i] != null) {
                                    int imgw = thumbs[i].getWidth(this);
                                    int imgh = thumbs[i].getHeight(this);
                                    // Fits the thumbnail inside the cell less a 2 px margin per
                                    // side by comparing aspect ratios. In a 300×200 cell (296/196
                                    // ≈ 1.51) an 800×400 image (ratio 2) is wider, so scale is
                                    // 296/800 = 0.37 and it is drawn 296×148.
                                    float prop[] = {(squarew - 4f) / (squareh - 4f), (float) imgw / imgh};
                                    float scale;
                                    if (prop[1] > prop[0]) {
                                        scale = (squarew - 4f) / imgw;
                                    } else {
                                        scale = (squareh - 4f) / imgh;
                                    }
                                    int pw = (int) (imgw * scale);
                                    int ph = (int) (imgh * scale);
                                    // Highlighted only when the pointer is strictly inside the
                                    // cell and not over the bottom bar, menu or a message.
                                    highlight = mx > squarew * (xp) && mx < squarew * (xp + 1)
                                            && my > squareh * (yp) && my < squareh * (yp + 1)
                                            && !focusused;
                                    // The square at w-29..w-5, h-57..h-33 belongs to the error
                                    // badge while err.isSeen() is false, so a press there is left
                                    // for the badge instead of selecting the cell under it.
                                    if (highlight && (mx <= w - 29 || mx >= w - 5 || my <= h - 57 || my >= h - 33 || err.isSeen())) {
                                        rd.setColor(new Color(74, 190, 247, 120));
                                        rd.fillRect(squarew * (xp), squareh * (yp), squarew, squareh);
                                        rd.setColor(new Color(74, 190, 247));
                                        rd.drawRect(squarew * (xp), squareh * (yp), squarew - 1, squareh - 1);
                                        // A double click opens the image unless a load is running;
                                        // list.pos is set one below id and nextFile is asked for
                                        // the following file. The flag is cleared either way.
                                        if (mouseaction) {
                                            if (!loading) {
                                                list.pos = id - 1;
                                                loadImage(list.nextFile());
                                            }
                                            mouseaction = false;
                                            menu = false;
                                        } else if (mousedown) {
                                            menu = false;
                                            File file = list.getFile(id);
                                            if (selectedFiles.contains(file)) {
                                                selectedFiles.remove(file);
                                            } else {
                                                selectedFiles.add(file);
                                            }
                                            mousedown = false;
                                        } else if (mouseright) {
                                            menu = false;
                                            int batchFileB = id;
                                            if (batchFileA == -1) {
                                                batchFileA = batchFileB;
                                            } else {
                                                if (batchFileA != batchFileB) {
                                                    File[] files = list.getSubList(Math.min(batchFileA, batchFileB), Math.max(batchFileA, batchFileB));
                                                    for (File file : files) {
                                                        if (selectedFiles.contains(file)) {
                                                            selectedFiles.remove(file);
                                                        } else {
                                                            selectedFiles.add(file);
                                                        }
                                                    }
                                                }
                                                batchFileA = -1;
                                            }
                                            mouseright = false;
                                        }
                                    }
                                    // Drawn centered on the middle of its cell.
                                    rd.drawImage(thumbs[i], (int) (squarew * (xp + 0.5f)) - (pw / 2), (int) (squareh * (yp + 0.5f)) - (ph / 2), pw, ph, this);
                                    // The format label sits in a 50×23 badge at the cell's
                                    // top-left corner, its text centered at badge x + 25.
                                    if (highlight) {
                                        rd.setColor(new Color(20, 20, 20, 100));
                                        rd.fillRoundRect(squarew * (xp) + 4, squareh * (yp) + 4, 50, 23, 8, 8);
                                        rd.setColor(new Color(250, 250, 250));
                                        rd.drawString(list.getFormatFor(i), squarew * (xp) + 4 + 25 - (ftm.stringWidth(list.getFormatFor(i)) / 2), squareh * (yp) + 4 + 23 - 7);
                                    }
                                    // A check mark in the bottom-right corner marks selected
                                    // files.
                                    if (selectedFiles.contains(list.getFile(id))) {
                                        rd.setColor(new Color(20, 20, 20, 100));
                                        rd.fillRoundRect(squarew * xp + (squarew - 24), squareh * yp + (squareh - 24), 20, 20, 8, 8);
                                        rd.setColor(new Color(74, 190, 247));
                                        rd.drawRoundRect(squarew * xp + (squarew - 24), squareh * yp + (squareh - 24), 19, 19, 8, 8);
                                        rd.drawImage(img_selected, squarew * xp + (squarew - 22), squareh * yp + (squareh - 21), this);
                                    }
                                    // A yellow dot in the bottom-left corner marks the open end of
                                    // a range selection.
                                    if (batchFileA == id) {
                                        rd.setColor(new Color(20, 20, 20, 100));
                                        rd.fillRoundRect(squarew * xp + 4, squareh * yp + (squareh - 24), 20, 20, 8, 8);
                                        rd.setColor(new Color(74, 190, 247));
                                        rd.drawRoundRect(squarew * xp + 4, squareh * yp + (squareh - 24), 19, 19, 8, 8);
                                        rd.setColor(new Color(250, 200, 0));
                                        rd.fillOval(squarew * xp + 8, squareh * yp + (squareh - 24) + 4, 12, 12);
                                    }
                                }
                                xp++;
                                // Wraps to the next row after three columns.
                                if (xp > 2) {
                                    xp = 0;
                                    yp++;
                                }
                            }
                            if (list.pages > 1) {
                                // draw returns -1 when no page was picked; otherwise list.page is
                                // set one below the returned value and the next page is asked for.
                                int resp = scr.draw(rd, 2, h - 35, w - 4, 7, list.pages, list.page, mx, my, mousedown, focusused);
                                if (resp != -1 && resp != list.page) {
                                    list.page = resp - 1;
                                    loadPage(1);
                                }
                            }
                            // A folder with no pages switches to the failed state with the
                            // folder-empty text.
                            if (list.pages == 0) {
                                errmsg = bundle.folder_empty;
                                loading = false;
                                fail = true;
                            } 
                            // Translucent bottom bar with the folder name centered in it.
                            rd.setColor(new Color(20, 20, 20, 100));
                            rd.fillRect(0, h - 28, w, 28);
                            rd.setColor(new Color(250, 250, 250));     
                            rd.drawString(inputDir.getName(), w / 2 - ftm.stringWidth(inputDir.getName()) / 2, h - 9);
                        }
                    } 

                    // Loading overlay with a 40 px progress bar filled by list.loaded /
                    // list.toload; 30 of 120 loaded gives a 10 px bar.
                    if (loading) {
                        rd.setColor(new Color(20, 20, 20, 150));
                        rd.fillRoundRect(w / 2 - 90, h / 2 - 14, 180, 42, 8, 8);
                        rd.setColor(new Color(250, 250, 250));
                        rd.drawString(bundle.folder_loading, w / 2 - ftm.stringWidth(bundle.folder_loading) / 2, h / 2 + 5);
                        rd.setColor(new Color(74, 190, 247, 120));
                        float f = (float) (list.loaded) / list.toload;
                        rd.fillRect(w / 2 - 20, h / 2 + 15, (int) (40 * f), 5);
                        rd.setColor(new Color(250, 250, 250));
                        rd.drawRect(w / 2 - 20, h / 2 + 15, 39, 4);
                    }
                    if (list.getPages() > 1) {
                        drawPage();
                    }
                } else {
                    // On failure the page counter is still shown when the list has pages, and
                    // errmsg is drawn centered.
                    if (list != null) {
                        if (list.getPages() > 0) {
                            drawPage();
                        }
                    }
                    rd.drawString(errmsg, w / 2 - ftm.stringWidth(errmsg) / 2, h / 2 + 5);
                }
            } else if (view == 1) {
                if (!fail) {
                    if (loading) {
                        rd.drawString(bundle.image_loading, w / 2 - ftm.stringWidth(bundle.image_loading) / 2, h / 2 + 5);
                    } else {
                        if (imgw > 0 && imgh > 0) {
                            // An image smaller than the panel both ways is drawn at its own size
                            // times zoom. A 400×300 image in a 1000×700 panel stays centered at
                            // zoom 2 (800×600 fits) and pan is reset; at zoom 4 (1600×1200) it is
                            // offset by cx, cy and can be dragged.
                            if (imgw < w && imgh < h) {
                                if ((imgw * zoom < w && imgh * zoom < h) || zoom == 1) {
                                    rd.drawImage(img, w / 2 - imgw * zoom / 2, h / 2 - imgh * zoom / 2, imgw * zoom, imgh * zoom, this);
                                    cx = cy = 0;
                                } else {
                                    rd.drawImage(img, w / 2 - imgw * zoom / 2 + cx, h / 2 - imgh * zoom / 2 + cy, imgw * zoom, imgh * zoom, this);
                                }
                            } else {
                                // A larger image is first fitted to the panel by aspect ratio,
                                // then zoomed. A 2000×1000 image in a 1000×700 panel has ratio 2
                                // over 1.43, so scale is 0.5 and it fits as 1000×500. The fit test
                                // below uses the unscaled size, so such images stay centered only
                                // at zoom 1.
                                float prop[] = {(float) w / h, (float) imgw / imgh};
                                float scale;
                                if (prop[1] > prop[0]) {
                                    scale = (float) w / imgw;
                                } else {
                                    scale = (float) h / imgh;
                                }
                                int pw = (int) (imgw * scale);
                                int ph = (int) (imgh * scale);
                                if ((imgw * zoom < w && imgh * zoom < h) || zoom == 1) {
                                    rd.drawImage(img, w / 2 - pw * zoom / 2, h / 2 - ph * zoom / 2, pw * zoom, ph * zoom, this);
                                } else {
                                    rd.drawImage(img, w / 2 - pw * zoom / 2 + cx, h / 2 - ph * zoom / 2 + cy, pw * zoom, ph * zoom, this);
                                }
                            }
                            rd.setColor(new Color(20, 20, 20, 100));
                            rd.fillRect(0, h - 28, w, 28);
                            rd.setColor(new Color(250, 250, 250));     
                            rd.drawString(imgname, w / 2 - ftm.stringWidth(imgname) / 2, h - 9);

                            drawZoomTool();
                            
                            // The top-left box or the Enter key toggles the shown file in the
                            // selection; both flags are cleared so one press toggles once.
                            if ((mx > 5 && mx < 25 && my > 5 && my < 25 && mousedown) || control.enter) {
                                menu = false;
                                File file = list.getFile(list.pos);
                                if (selectedFiles.contains(file)) {
                                    selectedFiles.remove(file);
                                } else {
                                    selectedFiles.add(file);
                                }
                                mousedown = false;
                                control.enter = false;
                            }
                            rd.setColor(new Color(20, 20, 20, 100));
                            rd.fillRoundRect(5, 5, 20, 20, 8, 8);
                            rd.setColor(new Color(74, 190, 247));
                            rd.drawRoundRect(5, 5, 19, 19, 8, 8);
                            if (selectedFiles.contains(list.getFile(list.pos))) {
                                rd.drawImage(img_selected, 7, 8, this);
                            }
                        
                        } else {
                            // A non-positive size switches to the failed state with the
                            // unsupported-format text.
                            errmsg = bundle.unsupported_format;
                            fail = true;
                        }
                        drawPos();
                    }
                } else {
                    if (list != null) {
                        if (list.getSize() > 0) {
                            drawPos();
                        }
                    }
                    rd.drawString(errmsg, w / 2 - ftm.stringWidth(errmsg) / 2, h / 2 + 5);
                }
            }
            // Selection count pill at the top center; the translate makes its drawing coordinates
            // start at the pill's left edge and is undone afterwards.
            if (!selectedFiles.isEmpty()) {
                rd.setColor(new Color(20, 20, 20, 100));
                String str = selectedFiles.size() + " " + (selectedFiles.size() == 1 ? bundle.selected_image : bundle.selected_images);
                int wd = 15 + ftm.stringWidth(str);
                rd.translate(w / 2 - wd / 2, 0);
                rd.fillRoundRect(0, 5, wd, 24, 8, 8);
                rd.setColor(new Color(250, 250, 250));
                rd.drawString(str, 5, 22);
                rd.translate(-(w / 2 - wd / 2), 0);
            }
            // Task pill at the bottom center: its description followed by a 100 px bar filled to
            // progress, so 0.25 fills 25 px. The task is dropped once progress equals exactly 1.
            if (currentTask != null) {
                rd.setColor(new Color(20, 20, 20, 100));
                String str = currentTask.getDesc();
                int wd = 115 + ftm.stringWidth(str);
                rd.translate(w / 2 - wd / 2, 0);
                rd.fillRoundRect(0, h - 62, wd, 24, 8, 8);
                rd.setColor(new Color(250, 250, 250));
                rd.drawString(str, 5, h - 45);
                rd.setColor(new Color(74, 190, 247));
                rd.fillRect(10 + ftm.stringWidth(str), h - 57, (int) (100 * currentTask.progress), 14);
                rd.setColor(new Color(250, 250, 250));
                rd.drawRect(10 + ftm.stringWidth(str), h - 57, 99, 13);
                rd.translate(-(w / 2 - wd / 2), 0);
                if (currentTask.progress == 1) {
                    currentTask = null;
                }
            }

            // The menu button toggles the menu when drawButton reports a press, and the press is
            // consumed.
            if (men.drawButton(rd, bundle.button_menu, 64, h - 26, 54, 24, true, mx, my, mousedown, msgup)) {
                menu = !menu;
                mousedown = false;
            }

            if (menu) {
                drawMenu();
            }

            // The red badge shows while console output has not been marked as seen. Hovering shows
            // its label, and a press toggles the console; closing it marks the output as seen,
            // which hides the badge.
            if (!err.isSeen()) {
                rd.setColor(new Color(20, 20, 20, 100));
                if (mx > w - 29 && mx < w - 5 && my > h - 57 && my < h - 33) {
                    useFont(font);
                    if (showingerr) {
                        rd.fillRoundRect(w - 29, h - 57, 24, 24, 8, 8);
                    } else {
                        String str = bundle.error_area;
                        rd.fillRoundRect(w - 29 - 10 - ftm.stringWidth(str), h - 57, 34 + ftm.stringWidth(str), 24, 8, 8);
                        rd.setColor(new Color(250, 250, 250));
                        rd.drawString(str, w - 32 - ftm.stringWidth(str), h - 40);
                    }
                    if (mousedown) {
                        showingerr = !showingerr;
                        if (!showingerr) {
                            err.markAsSeen();
                        }
                        mousedown = false;
                    }
                } else {
                    rd.fillRoundRect(w - 29, h - 57, 24, 24, 8, 8);
                }
                rd.setColor(new Color(250, 0, 0));
                rd.fillOval(w - 24, h - 53, 16, 16);
                rd.setColor(new Color(250, 250, 250));
                rd.fillRect(w - 18, h - 51, 3, 8);
                rd.fillRect(w - 18, h - 41, 3, 2);
                if (showingerr) {
                    rd.setColor(new Color(20, 20, 20, 100));
                    rd.fillRoundRect(w - 465, h - 57 - 240, 460, 240, 8, 8);
                    // Bounds are set on every pass so the console follows panel resizes.
                    jscp.setBounds(w - 460, h - 57 - 235, 450, 230);
                    jscp.setVisible(true);
                } else if (jscp.isVisible()) {
                    jscp.setVisible(false);
                }
            } else {
                // Once output is seen the console is closed and hidden.
                showingerr = false;
                if (jscp.isVisible()) {
                    jscp.setVisible(false);
                }
            }

            // In the grid this is the Open button, in the viewer the Back button; it is disabled
            // while loading.
            if (opn.drawButton(rd, view == 0 ? bundle.button_open : bundle.button_back, 2, h - 26, 62, 24, !loading, mx, my, mousedown, msgup)) {
                if (view == 0) {
                    inputchooser.setCurrentDirectory(inputDir);
                    final Visor panel = this;
                    new Thread("FileChooser") {
                        @Override
                        public void run() {
                            // Blocks this helper thread until the chooser closes; the rest of the
                            // open flow runs here as well.
                            if (inputchooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                                boolean ecall = false;
                                inputDir = inputchooser.getSelectedFile();
                                try {
                                    if (inputDir.exists()) {
                                        list = ImageList.obtainFor(panel, inputDir);
                                        if (list.getSize() > 0) {
                                            if (view == 0) {
                                                loadPage(0);
                                            } else if (view == 1) {
                                                loadImage(list.firstFile());
                                            }
                                        } else {
                                            errmsg = bundle.folder_empty;
                                            ecall = true;
                                        }
                                    } else {
                                        errmsg = bundle.folder_not_found;
                                        // A missing folder falls back to the current list's root
                                        // and zeroes its size and page count.
                                        inputDir = list.root;
                                        list.size = 0;
                                        list.pages = 0;
                                        ecall = true;
                                    }
                                } catch (Exception ex) {
                                    errmsg = bundle.access_error + ex;
                                    list.size = 0;
                                    list.pages = 0;
                                    ecall = true;
                                }
                                // Every error branch shows errmsg in the failed state and drops
                                // any held press.
                                if (ecall) {
                                    loading = false;
                                    fail = true;
                                    repaint();
                                    mousedown = false;
                                }
                            }
                        }
                    }.start();
                } else if (view == 1) {
                    // Back returns to the page holding the current image: list.page is set one
                    // below pos / 9 before asking for the next page. For pos 20 that sets 1, so
                    // the page after it is page 2, which holds indices 18 to 26.
                    list.page = list.pos / 9 - 1;
                    loadPage(1);
                }

                mousedown = false;
                menu = false;
            }

            // Stepping needs nothing loading and, in the grid, at least 9 images, in the viewer at
            // least one. With 8 images 8 / 9 is 0, so Next and Previous are disabled in the grid.
            boolean canStep = list != null && list.getSize() / (view == 0 ? 9 : 1) > 0 && !loading;
            // Next acts on its button or the right arrow flag; the flag is cleared even when
            // stepping is disabled so an early key press does not fire later.
            if (sig.drawButton(rd, bundle.button_next, w - 64, h - 26, 62, 24, canStep, mx, my, mousedown, msgup)
                    || (canStep && control.right)) {
                if (view == 0) {
                    loadPage(1);
                }
                if (view == 1) {
                    loadImage(list.nextFile());
                }
                control.right = false;
                mousedown = false;
                menu = false;
            }
            if (!canStep) {
                control.right = false;
            }

            // Previous mirrors Next, using the left arrow flag.
            if (ant.drawButton(rd, bundle.button_prev, w - 126, h - 26, 62, 24, canStep, mx, my, mousedown, msgup)
                    || (canStep && control.left)) {
                if (view == 0) {
                    loadPage(-1);
                }
                if (view == 1) {
                    loadImage(list.prevFile());
                }
                control.left = false;
                mousedown = false;
                menu = false;
            }
            if (!canStep) {
                control.left = false;
            }

            // Enter only acts in the pass right after the key press.
            control.enter = false;

            // The message box is drawn last so it covers everything else.
            if (msgup) {
                drawMessage();
            }

            // A double click that did not land on a thumbnail this pass is dropped.
            mouseaction = false;
        } catch (NullPointerException ex) {
            
        }
    }
    
    /**
     * Draws the menu strip above the bottom bar as four equal columns whose items depend on the
     * view and on whether files are selected; the last column is always About. Items act on
     * release, when mpressed is true and mousedown is false, so the press that opened the menu
     * cannot also pick an item.
     */
    private void drawMenu() {
        useFont(font);
        rd.setColor(new Color(0, 0, 0, 130));
        rd.fillRect(0, h - 28 - 80, w, 80);
        rd.setColor(new Color(250, 250, 250, 100));
        rd.drawRect(0, h - 28 - 80, w - 1, 79);
        int opts = 4;
        // Column width; an 800 px panel gives 200 px columns, so column 1 spans 200 to 400.
        float opw = (float) w / opts;
        int pointing = -1;
        for (int i = 0; i < opts; i++) {
            // A column is hovered when the pointer is inside it within the 80 px strip and no
            // message is up.
            if (mx > i * opw && mx < (i + 1) * opw && my > h - 28 - 80 && my < h - 28 && !msgup) {
                rd.setColor(new Color(74, 190, 247, mousedown ? 120 : 80));
                rd.fillRect((int) (i * opw), h - 28 - 80, (int) opw, 80);
                rd.setColor(new Color(74, 190, 247));
                rd.drawRect((int) (i * opw), h - 28 - 80, (int) opw - 1, 79);
                pointing = i;
            }
        }
        if (view == 0) {
            if (selectedFiles.isEmpty()) {
                rd.setColor(new Color(250, 250, 250, pointing == 0 ? 250 : 150));
                rd.drawString(bundle.home_dir, (int) (0.49f * opw - (ftm.stringWidth(bundle.home_dir) / 2)), h - 42);
                rd.drawImage(img_home, (int) (0.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    // Opens the default picture folder and closes the menu.
                    if (pointing == 0) {
                        openMainDir();
                        menu = !menu;
                        mousedown = false;
                    }
                }

                rd.setColor(new Color(250, 250, 250, pointing == 1 ? 250 : 150));
                rd.drawString(bundle.folder_reload, (int) (1.5f * opw - (ftm.stringWidth(bundle.folder_reload) / 2)), h - 42);
                rd.drawImage(img_reload, (int) (1.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    // Reload repeats the open flow for the current folder, calling
                    // ImageList.obtainFor on the painting thread.
                    if (pointing == 1) {
                        boolean ecall = false;
                        try {
                            if (inputDir.exists()) {
                                list = ImageList.obtainFor(this, inputDir);
                                if (list.getSize() > 0) {
                                    if (view == 0) {
                                        loadPage(0);
                                    } else if (view == 1) {
                                        loadImage(list.firstFile());
                                    }
                                } else {
                                    errmsg = bundle.folder_empty;
                                    ecall = true;
                                }
                            } else {
                                errmsg = bundle.folder_not_found;
                                list.size = 0;
                                list.pages = 0;
                                ecall = true;
                            }
                        } catch (Exception ex) {
                            errmsg = bundle.access_error + ex;
                            list.size = 0;
                            list.pages = 0;
                            ecall = true;
                        }
                        if (ecall) {
                            loading = false;
                            fail = true;
                        }
                        menu = !menu;
                    }
                }

                rd.setColor(new Color(250, 250, 250, pointing == 2 ? 250 : 150));
                rd.drawString(bundle.menu_cache, (int) (2.5f * opw - (ftm.stringWidth(bundle.menu_cache) / 2)), h - 42);
                rd.drawImage(img_cache, (int) (2.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    // Asks for confirmation first; the action flips cacheEnabled on the
                    // message-action thread.
                    if (pointing == 2) {
                        showConfirmation(cacheEnabled ? bundle.dialog_cache_disable_title : bundle.dialog_cache_enable_title, cacheEnabled ? bundle.dialog_cache_disable_msg : bundle.dialog_cache_enable_msg, new Runnable() {
                            @Override
                            public void run() {
                                cacheEnabled = !cacheEnabled;
                            }
                        });
                        menu = !menu;
                        mousedown = false;
                    }
                }
            } else {
                rd.setColor(new Color(250, 250, 250, pointing == 0 ? 250 : 150));
                rd.drawString(bundle.menu_unselect, (int) (0.49f * opw - (ftm.stringWidth(bundle.menu_unselect) / 2)), h - 42);
                rd.drawImage(img_deselect, (int) (0.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    // Clears the whole selection, which switches the menu back to its no-selection
                    // items.
                    if (pointing == 0) {
                        selectedFiles.clear();
                        selectedFiles.trimToSize();
                        menu = !menu;
                        mousedown = false;
                    }
                }

                rd.setColor(new Color(250, 250, 250, pointing == 1 ? 250 : 150));
                rd.drawString(bundle.menu_copy, (int) (1.5f * opw - (ftm.stringWidth(bundle.menu_copy) / 2)), h - 42);
                rd.drawImage(img_copyto, (int) (1.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    // The menu is closed before the copy chooser opens.
                    if (pointing == 1) {
                        menu = !menu;
                        mousedown = false;
                        copyBatchAction();
                    }
                }

                rd.setColor(new Color(250, 250, 250, pointing == 2 ? 250 : 150));
                rd.drawString(bundle.menu_delete, (int) (2.5f * opw - (ftm.stringWidth(bundle.menu_delete) / 2)), h - 42);
                rd.drawImage(img_delete, (int) (2.5f * opw) - 16, h - 95, this);
                if (!mousedown && mpressed && !msgup) {
                    if (pointing == 2) {
                        // Batch deletion only runs after the user confirms.
                        showConfirmation(bundle.dialog_delete_batch_title, bundle.dialog_delete_batch_msg, new Runnable() {
                            @Override
                            public void run() {
                                deleteBatchAction();
                            }
                        });
                        menu = !menu;
                        mousedown = false;
                    }
                }
            }
        } else {

            rd.setColor(new Color(250, 250, 250, pointing == 0 ? 250 : 150));
            rd.drawString(bundle.menu_rename, (int) (0.49f * opw - (ftm.stringWidth(bundle.menu_rename) / 2)), h - 42);
            rd.drawImage(img_edit, (int) (0.49f * opw) - 16, h - 93, this);
            if (!mousedown && mpressed && !msgup) {
                if (pointing == 0) {
                    // Prefills the input field with the current name up to its last dot.
                    jinput.setText(imgname.substring(0, imgname.lastIndexOf('.')));
                    showInput(bundle.dialog_rename_title, bundle.dialog_rename_msg, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each of the characters \ / : * ? " < > | in the entered name
                                // becomes an underscore before renaming.
                                jinput.setText(jinput.getText().replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_')
                                        .replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_').replace('|', '_'));
                                list.renameImage(list.pos, jinput.getText());
                                // The shown name becomes the entered text plus the file's
                                // extension in lower case; renaming photo.JPG to beach shows
                                // beach.jpg.
                                imgname = jinput.getText() + list.imgs[list.pos].getName().substring(list.imgs[list.pos].getName().lastIndexOf('.')).toLowerCase();
                                showMessage(bundle.dialog_success_title, bundle.dialog_rename_success_msg);
                            } catch (Exception ex) {
                                if (ex instanceof FileNotFoundException) {
                                    showMessage(bundle.dialog_access_error_title, bundle.dialog_file_not_found_msg);
                                } else if (ex instanceof SecurityException) {
                                    showMessage(bundle.dialog_access_error_title, bundle.dialog_permission_denied_msg);
                                } else if (ex.getMessage().indexOf("Dest file already exists") != -1) {
                                    showMessage(bundle.dialog_rename_unable_title, bundle.dialog_file_already_exists_msg);
                                } else {
                                    showMessage(bundle.dialog_rename_error_title, bundle.dialog_error_msg + ex.getClass().getName());
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    menu = !menu;
                    mousedown = false;
                }
            }

            rd.setColor(new Color(250, 250, 250, pointing == 1 ? 250 : 150));
            rd.drawString(bundle.menu_copy, (int) (1.5f * opw - (ftm.stringWidth(bundle.menu_copy) / 2)), h - 42);
            rd.drawImage(img_copyto, (int) (1.5f * opw) - 16, h - 95, this);
            if (!mousedown && mpressed && !msgup) {
                if (pointing == 1) {
                    menu = !menu;
                    mousedown = false;
                    copyAction();
                }
            }

            rd.setColor(new Color(250, 250, 250, pointing == 2 ? 250 : 150));
            rd.drawString(bundle.menu_delete, (int) (2.5f * opw - (ftm.stringWidth(bundle.menu_delete) / 2)), h - 42);
            rd.drawImage(img_delete, (int) (2.5f * opw) - 16, h - 95, this);
            if (!mousedown && mpressed && !msgup) {
                if (pointing == 2) {
                    showConfirmation(bundle.dialog_delete_title, bundle.dialog_delete_msg, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After a deletion the grid reloads the same page: list.page is
                                // lowered by one before asking for the next page. An emptied list
                                // returns to the grid in the failed state.
                                list.deleteImage(list.pos);
                                showMessage(bundle.dialog_success_title, bundle.dialog_delete_success_msg);
                                if (list.getSize() > 0) {
                                    list.page = list.page - 1;
                                    loadPage(1);
                                } else {
                                    errmsg = bundle.no_more_images;
                                    view = 0;
                                    loading = false;
                                    fail = true;
                                }
                            } catch (Exception ex) {
                                if (ex instanceof FileNotFoundException) {
                                    showMessage(bundle.dialog_access_error_title, bundle.dialog_file_not_found_msg);
                                } else if (ex instanceof SecurityException) {
                                    showMessage(bundle.dialog_access_error_title, bundle.dialog_permission_denied_msg);
                                } else if (ex.getMessage().indexOf("Deleting failed") != -1) {
                                    showMessage(bundle.dialog_delete_unable_title, bundle.dialog_delete_unable_msg);
                                } else {
                                    showMessage(bundle.dialog_delete_error_title, bundle.dialog_error_msg + ex.getClass().getName());
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    menu = !menu;
                    mousedown = false;
                }
            }
        }

        rd.setColor(new Color(250, 250, 250, pointing == opts - 1 ? 250 : 150));
        // The About label is centered in the last column and shifted 3 px right.
        rd.drawString(bundle.menu_about, (int) (((opts - 1) * opw) + 0.5f * opw - (ftm.stringWidth(bundle.menu_about) / 2) + 3f), h - 42);
        rd.drawImage(img_about, (int) (((opts - 1) * opw) + 0.5f * opw) - 16, h - 95, this);
        if (!mousedown && mpressed && !msgup) {
            if (pointing == opts - 1) {
                // Shows the about text as a plain message with one accept button.
                showMessage(bundle.menu_about, "DS Image Visor                              Open Beta v0.8" + "\n"
                        + "Example Software (Alex Sample) ~ 2015" + bundle.menu_about_includes + "\n"
                        + "- SVG Salamander - ©Jordan Placeholder ~ 2007" + "\n"
                        + "- GifDecoder - ©FM Software (Casey Example) ~ 2003");
                menu = !menu;
                mousedown = false;
            }
        }

        // Remembered for the next pass; release detection depends on it, and it only updates while
        // the menu is drawn.
        mpressed = mousedown;
    }
    
    /**
     * Draws the modal box centered, growing 16 px per text line, with an extra line for the input
     * field. A two-line message has ls 2, so the outer box starts at h/2 − 63 and is 126 px tall.
     */
    private void drawMessage() {
        String lines[] = msg.split("\n");
        int ls = lines.length;
        if (ops == 2) {
            ls++;
        }
        rd.setColor(new Color(0, 0, 0, 150));
        rd.fillRect(0, 0, w, h);
        rd.setColor(new Color(200, 200, 200, 80));
        rd.fillRoundRect(w / 2 - 210, h / 2 - 47 - 8 * (ls), 420, 94 + 16 * (ls), 14, 14);
        rd.setColor(new Color(200, 200, 200, 200));
        rd.fillRoundRect(w / 2 - 200, h / 2 - 37 - 8 * (ls), 400, 74 + 16 * (ls), 10, 10);
        rd.setColor(new Color(20, 20, 20, 250));
        
        useFont(titleFont);
        
        rd.drawString(msgtl, w / 2 - 190, h / 2 - 16 - 8 * (ls));
        rd.fillRoundRect(w / 2 - 195, h / 2 - 7 - 8 * (ls), 390, 14 + 16 * (ls), 10, 10);
        
        useFont(font);
        
        rd.setColor(new Color(200, 200, 200, 200));
        for (int i = 0; i < lines.length; i++) {
            // Lines are 16 px apart; in input mode they move up 3 px to leave room for the field.
            rd.drawString(lines[i], w / 2 - 186, h / 2 + 5 - 8 * (ls - 1) + 16 * (i) - (ops == 2 ? 3 : 0));
        }

        if (ops == 1) {
            // Yes starts the stored action on its own thread and closes the box; No only closes
            // it.
            if (msgOK.drawButton(rd, bundle.yes, w / 2 - 72, h / 2 + 10 + 8 * (ls), 70, 24, true, mx, my, mousedown, !msgup)) {
                fireMsgAction();
                msgup = false;
                mousedown = false;
            }
            if (msgCancel.drawButton(rd, bundle.no, w / 2 + 2, h / 2 + 10 + 8 * (ls), 70, 24, true, mx, my, mousedown, !msgup)) {
                msgup = false;
                mousedown = false;
            }
        } else if (ops == 2) {
            // The text field is placed under the message lines and stays visible until accept or
            // cancel hides it.
            jinput.setBounds(w / 2 - 186, h / 2 + 8 * (ls - 1) - 7, 372, 18);
            if (!jinput.isVisible()) {
                jinput.setVisible(true);
            }
            if (msgOK.drawButton(rd, bundle.accept, w / 2 - 75, h / 2 + 10 + 8 * (ls), 70, 24, true, mx, my, mousedown, !msgup)) {
                fireMsgAction();
                jinput.setVisible(false);
                msgup = false;
                mousedown = false;
            }
            if (msgCancel.drawButton(rd, bundle.cancel, w / 2 + 5, h / 2 + 10 + 8 * (ls), 70, 24, true, mx, my, mousedown, !msgup)) {
                jinput.setVisible(false);
                msgup = false;
                mousedown = false;
            }
        } else {
            // A plain message only has one accept button that closes it.
            if (msgOK.drawButton(rd, bundle.accept, w / 2 - 35, h / 2 + 10 + 8 * (ls), 70, 24, true, mx, my, mousedown, !msgup)) {
                msgup = false;
                mousedown = false;
            }
        }
    }
    
    /**
     * Draws the zoom control at the bottom left. Collapsed, it shows the current factor; when
     * hovered it expands to a slider from x 31 to 96 whose knob sits at a fixed point per level. A
     * press on the track maps the fraction of its width to a level: mx 60 gives 29 / 65 ≈ 0.45,
     * which selects zoom 4.
     */
    private void drawZoomTool() {
        rd.setColor(new Color(20, 20, 20, 100));
        if (mx > 5 && mx < 120 && my > h - 57 && my < h - 33 && !focusused) {
            rd.fillRoundRect(5, h - 57, 120, 24, 8, 8);
            int pos;
            switch (zoom) {
                case 2:   pos = 47; break;
                case 4:   pos = 63; break;
                case 6:   pos = 79; break;
                case 8:   pos = 96; break;
                default:  pos = 31; break;
            }
            rd.setColor(new Color(250, 250, 250, 100));
            rd.fillRect(31, h - 47, pos - 31, 3);

            rd.setColor(new Color(250, 250, 250));
            rd.drawString("1x", 8, h - 40);

            rd.drawRect(31, h - 47, 65, 3);
            rd.fillOval(pos - 4, h - 48 - 1, 8, 8);

            rd.drawString("8x", 103, h - 40);

            if (mx > 31 && mx < 96 && my > h - 49 && my < h - 42 && mousedown) {
                int d = mx - 31;
                float f = d / 65f;
                if (f < 0.2f) {
                    zoom = 1;
                } else if (f < 0.4f) {
                    zoom = 2;
                } else if (f < 0.6f) {
                    zoom = 4;
                } else if (f < 0.8f) {
                    zoom = 6;
                } else {
                    zoom = 8;
                }
            }
            // Marks the pointer as busy so dragging on the slider does not pan the image.
            focusused = true;
        } else {
            rd.fillRoundRect(5, h - 57, 24, 24, 8, 8); 
            rd.setColor(new Color(250, 250, 250));
            rd.drawString(zoom + "x", 8, h - 40);
        }
    }
    
    /**
     * Image counter at the top right, one-based; pos 4 of 30 images shows 5/30, right-aligned 10
     * px from the edge.
     */
    private void drawPos() {
        rd.setColor(new Color(20, 20, 20, 100));
        String str = (list.pos + 1) + "/" + (list.getSize());
        rd.fillRoundRect(w - 15 - ftm.stringWidth(str), 5, 10 + ftm.stringWidth(str), 24, 8, 8);
        rd.setColor(new Color(250, 250, 250));
        rd.drawString(str, w - 10 - ftm.stringWidth(str), 22); 
    }
    
    /**
     * Page counter at the top right, one-based, laid out like drawPos.
     */
    private void drawPage() {
        rd.setColor(new Color(20, 20, 20, 100));
        String str = (list.page + 1) + "/" + (list.getPages());
        rd.fillRoundRect(w - 15 - ftm.stringWidth(str), 5, 10 + ftm.stringWidth(str), 24, 8, 8);
        rd.setColor(new Color(250, 250, 250));
        rd.drawString(str, w - 10 - ftm.stringWidth(str), 22); 
    }
    
    /**
     * Replaces any box already shown; the next paint pass draws it.
     */
    public void showMessage(String title, String message) {
        msgtl = title;
        msg = message;
        ops = 0;
        msgup = true;  
    }
    
    /**
     * The action runs only if the user picks yes.
     */
    public void showConfirmation(String title, String message, Runnable action) {
        msgtl = title;
        msg = message;
        ops = 1;
        menuaction = action;
        msgup = true; 
    }
    
    /**
     * jinput is shown by drawMessage while this box is up; the action reads its text.
     */
    public void showInput(String title, String message, Runnable action) {
        msgtl = title;
        msg = message;
        ops = 2;
        menuaction = action;
        msgup = true; 
    }
    
    /**
     * Refreshes size, pointer, pan and focus state for the current paint pass.
     */
    private void processPointer() {
        boolean resizing = false;
        w = getWidth();
        h = getHeight();  
        // Pan is rescaled only when both dimensions changed; widening from 800 to 1000 px turns cx
        // 40 into 50. A resizing pass also skips dragging.
        if (prevw > 0 && prevh > 0
                && prevw != w && prevh != h) {
            cx = cx * w / prevw;
            cy = cy * h / prevh;
            resizing = true;
        }
        prevw = w;
        prevh = h;
        // Passing true includes points over child components; null means the pointer is outside,
        // and mx, my become -1 so nothing is hovered.
        Point pt = getMousePosition(true);
        if (pt != null) {
            mx = pt.x;
            my = pt.y;
            // Dragging pans by the pointer's movement since the last position, using focusused
            // from the previous pass, and only with an image shown and no load or failure.
            if (mousedown && !loading && !fail && !resizing) {
                if (!focusused) {
                    cx += pt.x - prevx;
                    cy += pt.y - prevy;
                }
                prevx = pt.x;
                prevy = pt.y;
            }
        } else {
            mx = -1;
            my = -1;
        }   
        // In the grid or at zoom 1 pan is reset; otherwise a zoom change scales it in proportion,
        // so going from 2 to 4 turns cx 30 into 60.
        if (zoom == 1 || view == 0) {
            cx = cy = 0;
        } else if (zoom != prevz) {
            cx = cx * zoom / prevz;
            cy = cy * zoom / prevz;
        }
        prevz = zoom;
        // Computed for this pass's drawing: any message captures the pointer; otherwise the bottom
        // 110 px with the menu open (80 px menu plus bar), or 29 px without.
        focusused = msgup ? true : (menu ? my > h - 110 : my > h - 29);
    }
    
    /**
     * Each accepted box starts a new thread, so the action never blocks painting; a message it
     * shows appears on a later pass.
     */
    private void fireMsgAction() {
        new Thread(menuaction, "Message action").start();
    }
    
    /**
     * Keeps ftm in step with the font set on rd.
     */
    private void useFont(Font font) {
        rd.setFont(font);
        ftm = rd.getFontMetrics();
    }
    
    /**
     * Copies the shown image to a folder picked in the chooser, run on its own thread; success and
     * each failure kind end in a message box.
     */
    private void copyAction() {
        final JPanel panel = this;
        new Thread("File Copy: " + imgname) {
            @Override
            public void run() {
                if (inputchooser.showDialog(panel, bundle.dialog_copy) == JFileChooser.APPROVE_OPTION) {
                    File outputDir = inputchooser.getSelectedFile();
                    try {
                        if (outputDir.exists()) {
                            list.copy(list.pos, outputDir);
                            showMessage(bundle.dialog_success_title, bundle.dialog_copy_success_msg);
                        } else {
                            showMessage(bundle.dialog_copy_unable_title, bundle.dialog_folder_not_found_msg);
                        }
                    } catch (Exception ex) {
                        if (ex instanceof FileNotFoundException) {
                            showMessage(bundle.dialog_access_error_title, bundle.dialog_file_not_found_msg);
                        } else if (ex instanceof SecurityException) {
                            showMessage(bundle.dialog_access_error_title, bundle.dialog_permission_denied_msg);
                        } else if (ex.getMessage().indexOf("File already exists") != -1) {
                            showMessage(bundle.dialog_copy_unable_title, bundle.dialog_folder_already_exists_msg);
                        } else {
                            showMessage(bundle.dialog_copy_error_title, bundle.dialog_error_msg + ex.getClass().getName());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }
    
    private void copyBatchAction() {
        // The selection is copied into an array before the thread starts, so later changes to it
        // do not affect this copy.
        final File[] toCopy = selectedFiles.toArray(new File[selectedFiles.size()]);
        final Visor panel = this;
        //The chooser can't be painted from inside paintComponent: it gets a thread of its own
        new Thread("Batch Copy") {
            @Override
            public void run() {
                if (inputchooser.showDialog(panel, bundle.dialog_copy) == JFileChooser.APPROVE_OPTION) {
                    queue.put(new CopyTask(panel, toCopy, inputchooser.getSelectedFile()));
                }
            }
        }.start();
    }
    
    /**
     * Runs on the message-action thread after confirmation; the selection is copied into the task
     * and cleared at once, before the queue runs it.
     */
    private void deleteBatchAction() {
        File[] toDelete = new File[selectedFiles.size()];
        toDelete = selectedFiles.toArray(toDelete);
        queue.put(new DeleteTask(this, toDelete));
        selectedFiles.clear();
        selectedFiles.trimToSize();
    }
    
    /**
     * Opens a folder on the calling thread with the same checks as the Open button, and sets
     * onDemand even when opening fails, so a later start does not switch to the default folder.
     */
    public void openDir(File localFile) {
        boolean ecall = false;
        inputDir = localFile;
        try {
            if (inputDir.exists()) {
                // The chooser is preset so a later Open dialog starts from this folder.
                inputchooser.setSelectedFile(inputDir);
                list = ImageList.obtainFor(this, inputDir);
                if (list.getSize() > 0) {
                    if (view == 0) {
                        loadPage(0);
                    } else if (view == 1) {
                        loadImage(list.firstFile());
                    }
                } else {
                    errmsg = bundle.folder_empty;
                    ecall = true;
                }
            } else {
                errmsg = bundle.folder_not_found;
                inputDir = list.root;
                list.size = 0;
                list.pages = 0;
                ecall = true;
            }
        } catch (Exception ex) {
            errmsg = bundle.access_error + ex;
            list.size = 0;
            list.pages = 0;
            ecall = true;
        }
        if (ecall) {
            loading = false;
            fail = true;
            repaint();
            mousedown = false;
        }
        onDemand = true;
    }
    
    public void openImg(File localFile) {
        //A bare file name has no parent: work from the absolute path
        localFile = localFile.getAbsoluteFile();
        // Opens the parent folder before focusing the file, so the list already holds it.
        openDir(localFile.getParentFile());
        if (localFile.exists()) {
            // list.focus runs before loadImage, which reads the image at list.pos; a file that
            // does not exist leaves the folder view as opened.
            list.focus(localFile);
            loadImage(localFile);
        }
    }
}
