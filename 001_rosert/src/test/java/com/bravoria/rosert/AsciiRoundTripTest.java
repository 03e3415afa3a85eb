/*
 * Checks that AsciiDecoding rebuilds a BaseDataClass subclass from the class name followed by the
 * text that object's toString produced. The data classes list their attributes in
 * rtEnumerateAttributes, where each form.add call reports a field and assigns back the value it
 * returns, so one method serves both encoding and decoding. The tests cover escaped strings, a
 * nested object, null attributes and a zero char.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

class AsciiRoundTripTest {
    @Test
    void dataObjectDecodesFromItsOwnEncoding() {
        AsciiRoundTripData data = new AsciiRoundTripData();
        data.n = -7;
        // The string holds quotes and a backslash, so the encoding must escape them for the
        // decoded s to equal the original.
        data.s = "say \"hi\" \\ there";
        data.i = 42;
        data.inner.b = true;
        data.inner.c = 'x';
        String encoding = data.toString();
        // The decoder input is the fully qualified class name, one space, then the encoding.
        Object decoded = new AsciiDecoding("com.bravoria.rosert.AsciiRoundTripData " + encoding).getObject();
        assertInstanceOf(AsciiRoundTripData.class, decoded);
        // Comparing the two encodings checks every attribute at once, the nested inner object
        // included.
        assertEquals(encoding, decoded.toString());
        assertEquals(data.s, ((AsciiRoundTripData) decoded).s);
    }

    /** name and any are null in a fresh instance, s and inner are not. */
    @Test
    void nullAttributesRoundTripAndNullFreshAttributesDecode() {
        AsciiRoundTripData data = new AsciiRoundTripData();
        data.s = null;
        data.inner = null;
        String encoding = data.toString();
        // Attributes appear in the order rtEnumerateAttributes adds them, separated by commas with
        // no space, and a null is written as the bare word null.
        assertEquals("{n 0,s null,i 0,inner null,name null,any null}", encoding);
        assertEquals(encoding, new AsciiDecoding("com.bravoria.rosert.AsciiRoundTripData " + encoding).getObject().toString());
        // Every attribute has a value here, so decoding must also fill name and any, which a fresh
        // instance leaves null; a nested object follows its name with no space, as does a quoted
        // char.
        String full = "{n 3,s \"x\",i 1,inner{b true,c'y'},name \"n1\",any \"a\"}";
        assertEquals(full, new AsciiDecoding("com.bravoria.rosert.AsciiRoundTripData " + full).getObject().toString());
        AsciiEncoding variable = new AsciiEncoding();
        // Lister is an inner class of AsciiEncoding, so it is created through the encoding it
        // writes into.
        data.rtEnumerateAttributes(variable.new Lister("name"), null);
        assertEquals("null", variable.toString());                 // a variable's null has no name before it
    }

    @Test
    void encodingANulCharLeavesTheFieldUnchanged() {
        AsciiRoundTripInner inner = new AsciiRoundTripInner();
        // A char of zero is written as the escape \0 between single quotes; toString runs
        // rtEnumerateAttributes, and the next check shows that writing the value back left c at
        // zero.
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
    String name;
    Object any;

    /**
     * Each add returns the value to keep, so on decoding the same lines store what was read;
     * reference-typed adds return Object and must be cast to the field's type.
     */
    protected void rtEnumerateAttributes(AttributeList form, ExtendedAttributeList xform) {
        n = form.add("n", n);
        s = (String) form.add("s", s);
        i = (Integer) form.add("i", i);
        inner = (AsciiRoundTripInner) form.add("inner", inner);
        name = (String) form.add("name", name);
        any = form.add("any", any);
    }
}

/**
 * Held by AsciiRoundTripData.inner, it encodes as a braced group inside its owner's text.
 */
class AsciiRoundTripInner extends BaseDataClass {
    boolean b;
    char c;

    protected void rtEnumerateAttributes(AttributeList form, ExtendedAttributeList xform) {
        b = form.add("b", b);
        c = form.add("c", c);
    }
}
