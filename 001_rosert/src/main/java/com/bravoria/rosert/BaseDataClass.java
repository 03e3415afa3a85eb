/*
 * toString encodes through AsciiEncoding. The empty rtEnumerateAttributes reports nothing, so the
 * result is "{}".
 */
package com.bravoria.rosert;

public class BaseDataClass {
    public String toString() {
        return new AsciiEncoding(this).toString();
    }
    protected void rtEnumerateAttributes(AttributeList form,
                                         ExtendedAttributeList xform)  {
    }
}
