/*
 * Names the private key formats, each constant carrying its own name as the string getFormat
 * returns.
 */
package com.alipay.iopentools;

/**
 * 私钥格式
 *
 */
public enum FormatEnums {

    PKCS1("PKCS1"),
    PKCS8("PKCS8"),
    OTHERS("OTHERS");

    private final String format;

    FormatEnums(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
