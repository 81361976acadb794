/*
 * Abstract holder pairing a byte array with a separate length field.
 */
package com.tencent.teg.util;

abstract class ByteBlock {
    public byte[] data;
    public int length;
}
