package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

class AsciiRoundTripTest {
    @Test
    void dataObjectDecodesFromItsOwnEncoding() {
        AsciiRoundTripData data = new AsciiRoundTripData();
        data.n = -7;
        data.s = "hi there";
        data.i = 42;
        data.inner.b = true;
        data.inner.c = 'x';
        String encoding = data.toString();
        Object decoded = new AsciiDecoding("com.bravoria.rosert.AsciiRoundTripData " + encoding).getObject();
        assertInstanceOf(AsciiRoundTripData.class, decoded);
        assertEquals(encoding, decoded.toString());
    }

    @Test
    void encodingANulCharLeavesTheFieldUnchanged() {
        AsciiRoundTripInner inner = new AsciiRoundTripInner();
        assertEquals("{b false,c'\\0'}", inner.toString());
        assertEquals(0, inner.c);
    }
}

/** Top-level, since a decoded class name may not contain '$'. */
class AsciiRoundTripData extends BaseDataClass {
    int n;
    String s = "";
    Integer i = 0;
    AsciiRoundTripInner inner = new AsciiRoundTripInner();

    protected void rtEnumerateAttributes(AttributeList form, ExtendedAttributeList xform) {
        n = form.add("n", n);
        s = (String) form.add("s", s);
        i = (Integer) form.add("i", i);
        inner = (AsciiRoundTripInner) form.add("inner", inner);
    }
}

class AsciiRoundTripInner extends BaseDataClass {
    boolean b;
    char c;

    protected void rtEnumerateAttributes(AttributeList form, ExtendedAttributeList xform) {
        b = form.add("b", b);
        c = form.add("c", c);
    }
}
