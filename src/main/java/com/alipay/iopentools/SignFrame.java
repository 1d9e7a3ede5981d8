/*
 * Desktop window for making, checking and converting RSA keys held as Base64 text. Two text areas
 * hold the public key and the private key. Buttons in the frame copy either key to the system
 * clipboard or switch the private key between PKCS1 and PKCS8. A bottom ButtonPanel generates a
 * new 2048-bit pair, clears both areas or checks that they belong together, by signing a fixed
 * sentence with SHA256withRSA under the private key and verifying it with the public key. Format
 * detection has no flag of its own: getKeyFormat tries each conversion and reports the one that
 * did not return null.
 */
package com.alipay.iopentools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 界面
 *
 */
public class SignFrame extends JFrame {

    /**
     * Frame size in pixels, also used to centre the window on the screen.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;

    /**
     * Both areas are the state shared by the frame's handlers and by ButtonPanel, which read keys
     * from them and write results back.
     */
    private JTextArea pubKeyTextArea;//公钥
    private JTextArea priKeyTextArea;//私钥

    private JButton copyPKCS8PubKeyButton; //复制
    private JButton copyPKCS8PriKeyButton; //复制私钥
    private JButton changeFormat;


    private JScrollPane pubScroll;
    private JScrollPane priScroll;

    public SignFrame() {

        Container container = getContentPane();
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        // Centres the window: on a 1920x1080 screen it sits at (560, 240), since (1920-800)/2 =
        // 560 and (1080-600)/2 = 240.
        this.setLocation((screenSize.width - WIDTH) / 2, (screenSize.height - HEIGHT) / 2);
        this.setSize(WIDTH, HEIGHT);
        this.setResizable(false);
        this.setTitle("RSA2 Key Tool —— Powered By Openplateform\n");
        this.setFont(new Font("Dialog", Font.PLAIN, 20));

        JLabel pubKeyLabel = new JLabel("publicKey:");
        pubKeyLabel.setBounds(40, 45, 80, 30);

        JLabel priKeyLabel = new JLabel("privateKey:");
        priKeyLabel.setBounds(40, 180, 80, 30);

        pubKeyTextArea = new JTextArea(5, 20);
        pubKeyTextArea.setLineWrap(true);
        pubKeyTextArea.setBorder(BorderFactory.createMatteBorder
                (1, 1, 1, 1, Color.black));
        // The panel below has no layout manager, so components are placed by setBounds; this area
        // is shown inside pubScroll, whose bounds decide where it appears.
        pubKeyTextArea.setBounds(120, 45, 520, 140);

        priKeyTextArea = new JTextArea(5, 20);
        priKeyTextArea.setLineWrap(true);
        priKeyTextArea.setBorder(BorderFactory.createMatteBorder
                (1, 1, 1, 1, Color.black));
        priKeyTextArea.setBounds(120, 180, 520, 340);

        // Each area is wrapped in a scroll pane so a long key scrolls vertically; line wrap keeps
        // it from needing to scroll sideways.
        pubScroll = new JScrollPane(pubKeyTextArea);
        pubScroll.setBounds(120, 45, 520, 100);
        pubScroll.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        priScroll = new JScrollPane(priKeyTextArea);
        priScroll.setBounds(120, 180, 520, 340);
        priScroll.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        copyPKCS8PubKeyButton = new JButton("copy PKCS8 format");
        copyPKCS8PubKeyButton.setBounds(645, 50, 150, 30);
        copyPKCS8PubKeyButton.setBackground(Color.CYAN);
        add(copyPKCS8PubKeyButton);


        copyPKCS8PriKeyButton = new JButton("copy");
        copyPKCS8PriKeyButton.setBounds(645, 300, 150, 30);
        copyPKCS8PriKeyButton.setBackground(Color.CYAN);
        add(copyPKCS8PriKeyButton);

        changeFormat = new JButton("change format");
        changeFormat.setBounds(645, 330, 150, 30);
        changeFormat.setBackground(Color.CYAN);
        add(changeFormat);

        // Copies the public key text unchanged; blank text, meaning empty or only whitespace for
        // StringUtils.isBlank, is refused with a warning.
        copyPKCS8PubKeyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (StringUtils.isBlank(pubKeyTextArea.getText())) {
                    JOptionPane.showMessageDialog(copyPKCS8PubKeyButton, "can not copy an empty key.", "fail", JOptionPane.WARNING_MESSAGE);
                } else {
                    c.setContents(new StringSelection(pubKeyTextArea.getText()), null);
                    JOptionPane.showMessageDialog(copyPKCS8PubKeyButton, "succeed to copy public key.", "success", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        copyPKCS8PriKeyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (StringUtils.isBlank(priKeyTextArea.getText())) {
                    JOptionPane.showMessageDialog(copyPKCS8PriKeyButton, "can not copy an empty key.", "fail", JOptionPane.WARNING_MESSAGE);
                } else {
                    // The text is copied before its format is known, so a key of neither format
                    // still reaches the clipboard but gets no dialog. Each getKeyFormat call below
                    // runs both conversions again on the same text.
                    c.setContents(new StringSelection(priKeyTextArea.getText()), null);
                    String priKeyStr = priKeyTextArea.getText();
                    if (getKeyFormat(priKeyStr).getFormat().equals("PKCS8"))
                    {
                        JOptionPane.showMessageDialog(copyPKCS8PriKeyButton, "succeed to copy PKCS8 private key.", "success", JOptionPane.INFORMATION_MESSAGE);
                    }else if (getKeyFormat(priKeyStr).getFormat().equals("PKCS1")){
                        JOptionPane.showMessageDialog(copyPKCS8PriKeyButton, "succeed to copy PKCS1 private key.", "success", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

            }
        });

        changeFormat.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The clipboard is fetched up front but written only when a conversion succeeds.
                Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (StringUtils.isBlank(priKeyTextArea.getText())) {
                    JOptionPane.showMessageDialog(changeFormat, "can not change format with an empty key.", "fail", JOptionPane.WARNING_MESSAGE);
                } else {
                    String originData = priKeyTextArea.getText();
                    // getKeyFormat is called again in each branch. It depends only on the text,
                    // so both calls agree.
                    if (getKeyFormat(originData).getFormat().equals("PKCS8")) {
                        // getKeyFormat has already converted this text, so the result is not null.
                        String targetData = privatePKCS8ToPKCS1(originData);
                        // The converted key goes both to the clipboard and back into the area, so
                        // a second click converts it back the other way.
                        c.setContents(new StringSelection(targetData), null);
                        priKeyTextArea.setText(targetData);
                        JOptionPane.showMessageDialog(changeFormat, "succeed to change from PKCS8 to PKCS1 and has already been copied to the clipboard.", "success", JOptionPane.INFORMATION_MESSAGE);
                    } else if (getKeyFormat(originData).getFormat().equals("PKCS1")) {
                        String targetData = privatePKCS1ToPKCS8(originData);
                        c.setContents(new StringSelection(targetData), null);
                        priKeyTextArea.setText(targetData);
                        JOptionPane.showMessageDialog(changeFormat, "succeed to change from PKCS1 to PKCS8 and has already been copied to the clipboard.", "success", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });

        // With a null layout the bounds set above are the real positions; this panel fills the
        // centre of the content pane while ButtonPanel takes the south edge.
        JPanel p = new JPanel();
        p.setLayout(null);
        p.add(pubKeyLabel);
        p.add(priKeyLabel);
        p.add(copyPKCS8PubKeyButton);
        p.add(copyPKCS8PriKeyButton);
        p.add(pubScroll);
        p.add(priScroll);
        container.add(p);

        // ButtonPanel gets the centre panel only to use as the parent of its dialogs.
        ButtonPanel buttonPanel = new ButtonPanel(p);

        container.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setBackground(new Color(16, 142, 233));
    }

    /**
     * 按钮面板类
     *
     */
    private class ButtonPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private JPanel centerPanel;

        private JButton create;//生成密钥
        private JButton check;//校验密钥

        private JButton clear;//清空按钮

        /**
         * Builds the bottom row of generate, clear and check buttons; as an inner class its
         * handlers work directly on the enclosing frame's text areas.
         */
        public ButtonPanel(final JPanel centerPanel) {

            this.centerPanel = centerPanel;

            this.create = new JButton("generate");
            this.clear = new JButton("clear");
            this.check = new JButton("check");

            ButtonGroup bg = new ButtonGroup();
            bg.add(create);
            bg.add(check);
            bg.add(clear);

            add(this.create);
            add(this.clear);
            add(this.check);

            this.create.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Both areas are emptied first because append adds to existing text; without
                    // this the new keys would be joined onto the old ones. The map keys "pubKey"
                    // and "priKey" must match those put by genKeys.
                    pubKeyTextArea.setText("");
                    priKeyTextArea.setText("");
                    Map<String, String> map = createBtnActionPerformed(e);
                    pubKeyTextArea.append(map.get("pubKey"));
                    priKeyTextArea.append(map.get("priKey"));
                    JOptionPane.showMessageDialog(centerPanel, "succeed to generate a PKCS8 key pair.", "success", JOptionPane.INFORMATION_MESSAGE);
                }

            });

            this.clear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pubKeyTextArea.setText("");
                    priKeyTextArea.setText("");
                }

            });

            this.check.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String pubKeyStr = pubKeyTextArea.getText();
                    String priKeyStr = priKeyTextArea.getText();

                    // Both keys must be non-blank before any parsing is tried.
                    if (StringUtils.isBlank(pubKeyStr) || StringUtils.isBlank(priKeyStr)) {
                        JOptionPane.showMessageDialog(centerPanel, "value can not be empty.", "error", JOptionPane.WARNING_MESSAGE);
                    } else {
                        boolean res = false;
                        // Verification always signs with a PKCS8 key. A PKCS1 key is converted
                        // first, and a key of neither format gets no result dialog.
                        if (getKeyFormat(priKeyStr).getFormat().equals("PKCS8")) {
                            res = checkBtnActionPerformed(e, pubKeyStr, priKeyStr);
                            if (res) {
                                JOptionPane.showMessageDialog(centerPanel, "succeed to verify PKCS8 public key and PKCS8 private key.", "success", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(centerPanel, "failed to verify PKCS8 public key and PKCS8 private key.", "fail", JOptionPane.WARNING_MESSAGE);
                            }
                        } else if (getKeyFormat(priKeyStr).getFormat().equals("PKCS1")) {
                            // The converted key is used only for this check; the text area keeps
                            // the PKCS1 text.
                            String targetData = privatePKCS1ToPKCS8(priKeyStr);
                            res = checkBtnActionPerformed(e, pubKeyStr, targetData);
                            if (res) {
                                JOptionPane.showMessageDialog(centerPanel, "succeed to verify PKCS8 public key and PKCS1 private key.", "success", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(centerPanel, "failed to verify PKCS8 public key and PKCS1 private key.", "fail", JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * The event is not used; generation depends on nothing in the window.
     */
    private Map<String, String> createBtnActionPerformed(ActionEvent e) {

        return genKeys();
    }

    /**
     * Signs a fixed sentence with the private key and verifies the signature with the public key,
     * so true means the two keys form one pair. A SignatureException from either step leaves res
     * false, so a malformed key reads as a mismatch rather than an error. The private key must
     * already be PKCS8 Base64; the check handler converts PKCS1 first.
     */
    private boolean checkBtnActionPerformed(ActionEvent e, String pubString, String priString) {
        boolean res = false;
        String unsignedStr = "for you, a thousand times over";
        String charset = "UTF-8";
        String signedContent = null;
        try {
            // signedContent is Base64 text that doCheck decodes again before verifying.
            signedContent = doSign(unsignedStr, priString, charset);
            res = doCheck(unsignedStr, signedContent, pubString, charset);
        } catch (SignatureException e1) {
        }
        return res;
    }

    /**
     * Signs content with SHA256withRSA and returns the signature as Base64 text. The key string
     * must be Base64 of a PKCS8 DER key, and its bytes are taken in the platform default charset.
     * Every failure inside is rethrown as SignatureException carrying content and charset in the
     * message.
     */
    public String doSign(String content, String privateKey, String charset) throws SignatureException {
        try {
            PrivateKey priKey = getPrivateKeyFromPKCS8(
                    "RSA", new ByteArrayInputStream(privateKey.getBytes()));

            Signature signature = Signature
                    .getInstance("SHA256withRSA");

            signature.initSign(priKey);

            signature.update(content.getBytes(charset));

            byte[] signed = signature.sign();

            return new String(Base64.encodeBase64(signed));
        } catch (Exception e) {
            throw new SignatureException("RSA签名[content = " + content
                    + "; charset = " + charset + "]发生异常!", e);
        }
    }

    /**
     * Verifies a Base64 SHA256withRSA signature over content with a public key given as Base64 of
     * an X.509 SubjectPublicKeyInfo, the form genKeys produces. A signature that does not match
     * gives false; failures inside are rethrown as SignatureException.
     */
    public boolean doCheck(String content, String sign, String publicKey, String charset) throws SignatureException {
        try {

            PublicKey pubKey = getPublicKeyFromX509("RSA", new ByteArrayInputStream(publicKey.getBytes()));

            Signature signature = Signature
                    .getInstance("SHA256withRSA");

            signature.initVerify(pubKey);

            signature.update(content.getBytes(charset));

            return signature.verify(Base64.decodeBase64(sign.getBytes()));
        } catch (Exception e) {
            throw new SignatureException("RSA验证签名[content = " + content
                    + "; charset = " + charset + "; signature = " + sign + "]发生异常!", e);
        }
    }

    /**
     * Reads the whole stream, Base64-decodes it and builds a public key from its X.509 encoding;
     * on a read, spec or algorithm failure it prints the stack trace and returns null.
     */
    private PublicKey getPublicKeyFromX509(String algorithm,
                                           ByteArrayInputStream ins) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            byte[] encodedKey = IOUtils.toByteArray(ins);
            encodedKey = Base64.decodeBase64(encodedKey);
            return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (IOException | InvalidKeySpecException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as getPublicKeyFromX509 but for a PKCS8 private key; a null result makes doSign
     * fail and throw SignatureException.
     */
    private PrivateKey getPrivateKeyFromPKCS8(String algorithm,
                                              ByteArrayInputStream ins) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            byte[] encodedKey = IOUtils.toByteArray(ins);
            encodedKey = Base64.decodeBase64(encodedKey);
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        } catch (IOException | InvalidKeySpecException e) {
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generates a fresh 2048-bit RSA pair and returns both halves as Base64 of their JCA
     * encodings, PKCS8 for the private key and X.509 SubjectPublicKeyInfo for the public key,
     * which are the forms doSign and doCheck read.
     */
    public static Map<String, String> genKeys() {
        KeyPairGenerator keyPairGenerator = null;

        try {
            // 指定加密算法为RSA
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
        }

        // 初始化密钥生成器，生成大小为2048位的密钥
        keyPairGenerator.initialize(2048);

        // 生成密钥对
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        PrivateKey privateKey = keyPair.getPrivate();

        String privateKeyString = Base64.encodeBase64String(privateKey.getEncoded());

        PublicKey publicKey = keyPair.getPublic();

        String publicKeyString = Base64.encodeBase64String(publicKey.getEncoded());

        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("pubKey", publicKeyString);
        keyMap.put("priKey", privateKeyString);

        return keyMap;
    }

    /**
     * Callers check for blank text first.
     */
    private static FormatEnums getKeyFormat(String data) {
        // Classifies by which conversion the text passes, so line breaks and any key size are
        // accepted. Text that passes neither is OTHERS, and callers then show no dialog at all.
        if (privatePKCS1ToPKCS8(data) != null) {
            // PKCS1 is tried first, so text that both conversions accepted would be labelled
            // PKCS1.
            return FormatEnums.PKCS1;
        } else if (privatePKCS8ToPKCS1(data) != null) {
            return FormatEnums.PKCS8;
        } else {
            return FormatEnums.OTHERS;
        }
    }

    /**
     * 转换java的私钥字符串（PKCS8 转 PKCS1）
     */
    public static String privatePKCS8ToPKCS1(String keyString) {
        // Unwraps a PKCS8 key: PrivateKeyInfo parses the outer structure and parsePrivateKey
        // yields the inner RSA key structure, the PKCS1 form, which is re-encoded as DER and
        // Base64. Any parse failure returns null, which getKeyFormat relies on to reject text that
        // is not PKCS8.
        byte[] privateBytes = Base64.decodeBase64(keyString);
        try {
            PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateBytes);
            ASN1Encodable encodeable = pkInfo.parsePrivateKey();
            ASN1Primitive primitive = encodeable.toASN1Primitive();
            byte[] privateKeyPKCS1 = primitive.getEncoded();
            return new String(Base64.encodeBase64(privateKeyPKCS1));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PKCS1 私钥转 PKCS8
     */
    private static String privatePKCS1ToPKCS8(String keyString) {
        // Wraps the parsed structure in a PrivateKeyInfo with the rsaEncryption algorithm
        // identifier to form PKCS8. Passing the result through KeyFactory makes the RSA provider
        // parse the inner structure, so DER that is not an RSA key throws and gives null; the
        // returned text is the provider's own PKCS8 encoding.
        try {
            byte[] privateBytes = Base64.decodeBase64(keyString);
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
            ASN1Primitive aSN1Primitive = ASN1Primitive.fromByteArray(privateBytes);
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algorithmIdentifier, aSN1Primitive);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            return new String(Base64.encodeBase64(privateKey.getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }
}
