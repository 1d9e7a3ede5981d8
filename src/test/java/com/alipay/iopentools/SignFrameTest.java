/*
 * Runs the tool's main method once for all tests, then finds its SignFrame and that frame's two
 * text areas. After that it drives the window only through buttons looked up by their label text.
 * Each test starts from cleared fields, because the frame and fields are static and shared by
 * every test. Buttons that answer with a modal message go through clickForMessage, which clicks
 * off the test thread and polls for the dialog. Check, copy and change format succeed only after
 * generate has filled the fields.
 */
package com.alipay.iopentools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that RsaTools.main opens: clicks its buttons and reads its fields, the
 * clipboard and the messages of its dialogs. Needs a display (xvfb-run -a on a machine without one).
 */
public class SignFrameTest {

    /**
     * Set once in start and reused by every test, so state left by one test reaches the next
     * unless cleared.
     */
    private static JFrame frame;
    private static JTextArea pubKey;
    private static JTextArea priKey;

    @BeforeClass
    public static void start() throws Exception {
        RsaTools.main(new String[0]);
        // If more than one SignFrame exists, the last one returned by Frame.getFrames is kept.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SignFrame) {
                frame = (JFrame) f;
            }
        }
        // The first text area found in depth-first component order is taken as the public key
        // field and the second as the private key field, so this relies on the order they sit in
        // the frame.
        List<JTextArea> areas = new ArrayList<>();
        collect(frame, JTextArea.class, areas);
        pubKey = areas.get(0);
        priKey = areas.get(1);
    }

    @Before
    public void clearFields() throws Exception {
        // Tests that expect the empty-key messages depend on this running first.
        click("clear");
    }

    @Test
    public void mainShowsTheWindowAndExitsOnClose() {
        assertTrue(frame.isVisible());
        assertEquals(WindowConstants.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
    }

    @Test
    public void generateGivesOneX509AndPkcs8KeyPair() throws Exception {
        // Decoding below proves the public key is X.509 encoded and the private key PKCS8, and the
        // matching modulus and public exponent show both halves belong to one pair.
        assertEquals("succeed to generate a PKCS8 key pair.", clickForMessage("generate"));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(
                new X509EncodedKeySpec(Base64.decodeBase64(pubKey.getText())));
        RSAPrivateCrtKey pri = (RSAPrivateCrtKey) rsa.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decodeBase64(priKey.getText())));
        assertEquals(2048, pub.getModulus().bitLength());
        assertEquals(pub.getModulus(), pri.getModulus());
        assertEquals(pub.getPublicExponent(), pri.getPublicExponent());
    }

    @Test
    public void clearEmptiesBothFields() throws Exception {
        clickForMessage("generate");
        click("clear");
        assertEquals("", pubKey.getText());
        assertEquals("", priKey.getText());
    }

    @Test
    public void checkVerifiesAPairWithAPkcs8OrPkcs1PrivateKeyOnly() throws Exception {
        assertEquals("value can not be empty.", clickForMessage("check"));
        clickForMessage("generate");
        assertEquals("succeed to verify PKCS8 public key and PKCS8 private key.", clickForMessage("check"));
        // Change format rewrites the private key field as PKCS1 in place, and check must still
        // accept the pair.
        clickForMessage("change format");
        assertEquals("succeed to verify PKCS8 public key and PKCS1 private key.", clickForMessage("check"));

        // A public key from a separate fresh pair makes verification fail for the private key in
        // either format.
        setText(pubKey, SignFrame.genKeys().get("pubKey"));
        assertEquals("failed to verify PKCS8 public key and PKCS1 private key.", clickForMessage("check"));
        clickForMessage("change format");
        assertEquals("failed to verify PKCS8 public key and PKCS8 private key.", clickForMessage("check"));
    }

    @Test
    public void copyPublicKeyPutsItOnTheClipboard() throws Exception {
        // Seeding the clipboard shows that a refused copy leaves its contents untouched.
        clipboard().setContents(new StringSelection("before"), null);
        assertEquals("can not copy an empty key.", clickForMessage("copy PKCS8 format"));
        assertEquals("before", clipboardText());

        clickForMessage("generate");
        assertEquals("succeed to copy public key.", clickForMessage("copy PKCS8 format"));
        assertEquals(pubKey.getText(), clipboardText());
    }

    @Test
    public void copyPrivateKeyNamesItsFormat() throws Exception {
        assertEquals("can not copy an empty key.", clickForMessage("copy"));
        clickForMessage("generate");
        assertEquals("succeed to copy PKCS8 private key.", clickForMessage("copy"));
        assertEquals(priKey.getText(), clipboardText());

        clickForMessage("change format");
        // Reseeded because change format has already put the PKCS1 key on the clipboard, so
        // without this the next assertion could pass even if copy did nothing.
        clipboard().setContents(new StringSelection("before"), null);
        assertEquals("succeed to copy PKCS1 private key.", clickForMessage("copy"));
        assertEquals(priKey.getText(), clipboardText());
    }

    @Test
    public void changeFormatTurnsPkcs8IntoPkcs1AndBack() throws Exception {
        assertEquals("can not change format with an empty key.", clickForMessage("change format"));

        clickForMessage("generate");
        String pkcs8 = priKey.getText();
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(pkcs8)));

        assertEquals("succeed to change from PKCS8 to PKCS1 and has already been copied to the clipboard.",
                clickForMessage("change format"));
        String pkcs1 = priKey.getText();
        assertNotEquals(pkcs8, pkcs1);
        assertEquals(pkcs1, clipboardText());
        // Bouncy Castle parses the bare PKCS1 RSAPrivateKey structure, and equal modulus and
        // private exponent show it is the same key as the PKCS8 one.
        RSAPrivateKey parsed = RSAPrivateKey.getInstance(Base64.decodeBase64(pkcs1));
        assertEquals(key.getModulus(), parsed.getModulus());
        assertEquals(key.getPrivateExponent(), parsed.getPrivateExponent());

        assertEquals("succeed to change from PKCS1 to PKCS8 and has already been copied to the clipboard.",
                clickForMessage("change format"));
        // Converting back must give exactly the original PKCS8 text, a full round trip.
        assertEquals(pkcs8, priKey.getText());
        assertEquals(pkcs8, clipboardText());
    }

    /**
     * Searches depth-first in getComponents order, also descending into matching containers, so
     * fields nested in scroll panes are found.
     */
    private static <T extends Component> void collect(Container parent, Class<T> type, List<T> found) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }

    /**
     * Matches the label exactly and takes the first hit, and a renamed button fails the test with
     * an AssertionError.
     */
    private static JButton button(String text) {
        List<JButton> buttons = new ArrayList<>();
        collect(frame, JButton.class, buttons);
        for (JButton b : buttons) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void click(String text) throws Exception {
        final JButton b = button(text);
        // Suited only to buttons that show no message: a modal dialog opened during doClick would
        // keep invokeAndWait from returning, with no thread left to close it.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    private static void setText(final JTextArea area, final String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> area.setText(text));
    }

    /** Clicks a button whose job ends in a modal message, closes that message and returns its text. */
    private static String clickForMessage(String text) throws Exception {
        final JButton b = button(text);
        // invokeLater leaves the test thread free to find and close the modal dialog while the
        // click's handler waits on it.
        SwingUtilities.invokeLater(b::doClick);
        // Polls every 50 ms for up to 30 seconds, about 600 rounds, before giving up.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                // Disposed dialogs from earlier clicks no longer show, so only the current message
                // is picked up.
                if (w instanceof JDialog && w.isShowing()) {
                    List<JOptionPane> panes = new ArrayList<>();
                    collect((JDialog) w, JOptionPane.class, panes);
                    // String.valueOf turns whatever object the option pane holds into text.
                    String message = String.valueOf(panes.get(0).getMessage());
                    // Disposing on the event thread ends the modal loop so the button's handler
                    // can return before the next click.
                    SwingUtilities.invokeAndWait(w::dispose);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message after " + text);
    }

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private static String clipboardText() throws Exception {
        // Passing null as requestor is allowed, and the string flavor yields the copied text as a
        // String.
        return (String) clipboard().getContents(null).getTransferData(DataFlavor.stringFlavor);
    }
}
