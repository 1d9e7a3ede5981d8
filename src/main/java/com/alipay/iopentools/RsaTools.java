/*
 * Starts the key tool by opening a SignFrame window that ends the process when it is closed.
 */
package com.alipay.iopentools;

import javax.swing.WindowConstants;

/**
 * RSA Tools
 *
 */
public class RsaTools {

    public static void main(String[] args) {

        SignFrame sf = new SignFrame();
        sf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        sf.setVisible(true);
    }

}
