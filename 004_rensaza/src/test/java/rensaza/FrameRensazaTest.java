package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameRensazaTest {

    @TempDir
    Path dir;

    /** A database made from the schema script, as the README makes the demo database. */
    static String createDb(Path dir) throws Exception {
        String path = dir.resolve("test").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        return path + ";NON_KEYWORDS=YEAR";
    }

    @Test
    void wrongPasswordIsRefusedWithTheDatabaseMessage() throws Exception {
        String[] args = {"h2", createDb(dir), "", "sa", "", "DEMO", "wrong"};
        if (GraphicsEnvironment.isHeadless()) {
            PrintStream err = System.err;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setErr(new PrintStream(out, true));
            try {
                assertEquals(1, FrameRensaza.start(args));
            } finally {
                System.setErr(err);
            }
            assertEquals("Password incorrect", out.toString().trim());
            return;
        }
        CompletableFuture<Integer> status = CompletableFuture.supplyAsync(() -> FrameRensaza.start(args));
        JOptionPane pane = null;
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        }
        assertNotNull(pane, "no message shown");
        assertEquals("Password incorrect", pane.getMessage());
        assertEquals(1, status.get(10, TimeUnit.SECONDS));
    }

    @Test
    void mainWindowOpensWithItsMenus() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        String[] args = {"h2", createDb(dir), "", "sa", "", "DEMO", "demo"};
        assertEquals(0, FrameRensaza.start(args));
        FrameRensaza frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof FrameRensaza && f.isShowing()) {
                frame = (FrameRensaza) f;
            }
        }
        assertNotNull(frame);
        JMenuBar bar = frame.getJMenuBar();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            menus.add(bar.getMenu(i).getText());
        }
        assertEquals(List.of("File", "Tools", "Help"), menus);
        assertEquals("Hierarchy names...", bar.getMenu(1).getItem(2).getText());
        FrameRensaza shown = frame;
        SwingUtilities.invokeAndWait(shown::dispose);
    }
}
