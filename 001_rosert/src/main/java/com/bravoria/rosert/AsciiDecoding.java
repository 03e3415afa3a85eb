/*
 * Decodes a value from one text string by moving a read cursor forward through it, character by
 * character. getObject reads a leading class name, loads that class and decodes what follows: a
 * quoted string, a quoted char, a decimal integer, true or false, the word null, or, for a
 * BaseDataClass, a brace-enclosed, comma-separated list of name and value pairs. For such a list
 * the new instance's rtEnumerateAttributes calls back into a Lister, whose add overloads read one
 * field per call. getLister instead answers for a single named variable. A failure inside a field
 * falls back to the supplied default, while getObject prints a message and returns null.
 */
package com.bravoria.rosert;

public class AsciiDecoding {
    /**
     * Raised for malformed text; callers catch it to fall back to a default value or to print a
     * message, and the owner field records which decoder raised it.
     */
    private static class DecodingSyntaxException extends Exception {
        private final AsciiDecoding owner;

        public DecodingSyntaxException (AsciiDecoding me, String text)
        {
            super (text);
            owner = me;
        }
        public DecodingSyntaxException (AsciiDecoding me)
        {
            owner = me;
        }
    }
    /**
     * Signals that the cursor has reached the end of the buffer; the helpers turn it into a syntax
     * failure or into a normal stop, depending on whether more text was required.
     */
    private static class DecodingEmptyException extends Exception {
        private final AsciiDecoding owner;

        private DecodingEmptyException (AsciiDecoding me)
        {
            owner = me;
        }
    }

    /**
     * Callback target for rtEnumerateAttributes. With no variable (field-list mode) each add call
     * reads the next "name value" pair from the buffer. With a variable it only answers for that
     * name, and its value follows the type name that getLister has already read.
     */
    private class Lister implements AttributeList {
        /**
         * Becomes true after the first field, so every later field must be preceded by a comma.
         */
        private boolean subsequent;
        private String type, variable;

        public Lister (String var, String typ)
        {
            variable = var;
            type = typ;
        }

        public Lister ()
        {
        }

        /**
         * Every primitive add returns the decoded value when the name matches, and def when the
         * name differs or the value is malformed, so a bad field keeps the fresh instance's value.
         */
        public boolean	add (String name, boolean def)
        {
            try {
                if (!get (name)) return def;
                else return get_boolean ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public byte	add (String name, byte def)
        {
            try {
                if (!get (name)) return def;
                else return get_byte ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public char	add (String name, char def)
        {
            try {
                if (!get (name)) return def;
                else return get_char ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public int	add (String name, int def)
        {
            try {
                if (!get (name)) return def;
                else return get_int ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public long	add (String name, long def)
        {
            try {
                if (!get (name)) return def;
                else return get_long ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public short	add (String name, short def)
        {
            try {
                if (!get (name)) return def;
                else return get_short ();
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
        }
        public Object	add (String name, Object def)
        {
            // A field list carries no type names, so there the value is read as the attribute's
            // own class, or as a String (the encoder quotes every String) when the attribute is
            // null in the fresh instance.
            if (!get (name)) return def;
            else if (variable != null && type.equals ("null")) return null;
            else try {
                return get_Object (variable == null ? (def != null ? def.getClass () : String.class) : Class.forName (type));
            }
            catch (DecodingSyntaxException sExc) {
                return def;
            }
            catch (ClassNotFoundException fExc) {
                return def;
            }
        }

        /**
         * In variable mode nothing is read and only the name is compared. In field-list mode the
         * comma and then the name are consumed; a missing comma or name gives false, so the caller
         * returns its default.
         */
        private boolean	get (String name)
        {
            if (variable != null) {
                return variable.equals (name);
            }
            else try {
                if (subsequent) getFieldSeparator ();
                subsequent = true;
                return name.equals (getName ());
            }
            catch (DecodingSyntaxException sExc) {
                return false;
            }
        }
    }

    private final String buffer;
    /**
     * Index of the next character to read; it moves forward, except for the single step back taken
     * by ungetByte.
     */
    private int nextRead;

    public AsciiDecoding (String instance) {buffer = instance;}

    /**
     * Reads the type name written before the value and binds it, together with variable, to a new
     * Lister; the type only matters to the Object overload of add.
     */
    public AttributeList getLister (String variable)
    {
        // A missing or malformed type name leaves an empty one, which names no class, so an
        // Object attribute keeps its value.
        String type = "";
        try {type = getName ();} catch (DecodingSyntaxException sExc) {}
        return new Lister (variable, type);
    }

    /**
     * Entry point for a whole encoded value, a class name followed by its text, e.g.
     * "java.lang.Long 12" yields Long 12.
     */
    public Object getObject ()
    {
        String type = null;
        Class instanceType;
        try {
            instanceType = Class.forName (type = getName ());
        }
        catch (DecodingSyntaxException sExc) {
            System.out.println ("Decode: Can't obtain name");
            return null;
        }
        catch (ClassNotFoundException fExc) {
            System.out.println ("Decode: Can't create class " + type);
            return null;
        }
        try {
            return get_Object (instanceType);
        }
        catch (DecodingSyntaxException sExc) {
            System.out.println ("Decode: Can't get_Object for " + type);
        }
        catch (Exception exc) {
            System.out.println ("Decode: Can't get_Object, e:(" + exc.toString () + ")");
        }
        return null;
    }

    /**
     * Skips spaces only, not tabs or line breaks; it reads one character past the run and steps
     * back, leaving the cursor on the first non-space. At end of buffer nothing is stepped back.
     */
    private void consumeWhite ()
    {
        try {
            while (getByte () == ' ');
            ungetByte ();
        }
        catch (DecodingEmptyException eExc) {
        }
    }

    private void ungetByte ()
    {
        // The guard keeps the cursor from going below zero; callers step back only right after a
        // successful getByte.
        if (nextRead > 0) nextRead--;
    }

    private char getByte ()
        throws DecodingEmptyException
    {
        if (nextRead < buffer.length ()) {
            return buffer.charAt (nextRead ++);
        }
        else throw new DecodingEmptyException (this);
    }

    /**
     * Leading spaces are not skipped here, so get_Object consumes them first. A backslash takes
     * the next character literally, so the text "a\"b" decodes as a"b. A NUL character, or the end
     * of the buffer before the closing quote, is a syntax error.
     */
    private String get_String ()
        throws DecodingSyntaxException
    {
        StringBuffer read = new StringBuffer (4096);
        try {
            if (getByte () != '"') throw new DecodingSyntaxException (this, "bad String: no start quote");
            while (true) {
                char c = getByte ();
                if (c == '\0') throw new DecodingSyntaxException (this, "bad String: null char");
                if (c == '\\') {c = getByte ();}
                else if (c == '"') break;
                read.append (c);
            }
        }
        catch (DecodingEmptyException eExc) {
            // Premature End
            throw new DecodingSyntaxException (this);
        }
        return read.toString ();
    }

    /**
     * Accepts 'x' or the escapes \0, \' and \\. For 'a' the second read is the end quote and 'a'
     * is returned. For the text '\n', c becomes 'n' and the switch breaks with c2 still 'n', so
     * the end-quote check throws.
     */
    private char get_char ()
        throws DecodingSyntaxException
    {
        char c, c2;
        consumeWhite ();
        try {
            if ((c = getByte ()) != '\'') throw new DecodingSyntaxException (this, "bad char: no start quote");
            c = getByte ();
            c2 = getByte ();
            switch (c) {
                case '\\':
                    // The character after a backslash is the escaped one
                    c = c2;
                    if (c == '0') c = '\0';
                    else if (c == '\'') ;
                    else if (c == '\\') ;
                    else break;
                    // Read on to the end quote
                    c2 = getByte ();
            }
            if (c2 != '\'') throw new DecodingSyntaxException (this, "bad char: no end quote");
            return c;
        }
        catch (DecodingEmptyException eExc) {
                throw new DecodingSyntaxException (this, "bad char: no data");
        }
    }

    private boolean get_boolean ()
        throws DecodingSyntaxException
    {
        // Compares a name token with "true" and "false" exactly, so "True" is rejected.
        String name = getName ();
        if (name.equals (String.valueOf (true))) return true;
        else if (name.equals (String.valueOf (false))) return false;
        else throw new DecodingSyntaxException (this, "bad boolean: " + name);
    }

    // Don't just return (short)get_long ()!!!
    private short get_short ()
        throws DecodingSyntaxException
    {
        long iValue;
        // Checking the range before the cast stops wrap-around: 40000 is rejected rather than
        // becoming -25536.
        if ((iValue = get_long ()) < Short.MIN_VALUE || iValue > Short.MAX_VALUE) {
            throw new DecodingSyntaxException (this);
        }
        return (short)iValue;
    }

    // Don't just return (int)get_long ()!!!
    private int get_int ()
        throws DecodingSyntaxException
    {
        long iValue;
        // Same range check for int, so 3000000000 fails instead of wrapping to a negative value.
        if ((iValue = get_long ()) < Integer.MIN_VALUE || iValue > Integer.MAX_VALUE) {
            throw new DecodingSyntaxException (this);
        }
        return (int)iValue;
    }

    // Don't just return (byte)get_long ()!!!
    private byte get_byte ()
        throws DecodingSyntaxException
    {
        long iValue;
        // Same for byte: 200 is rejected rather than becoming -56.
        if ((iValue = get_long ()) < Byte.MIN_VALUE || iValue > Byte.MAX_VALUE) {
            throw new DecodingSyntaxException (this);
        }
        return (byte)iValue;
    }

    private long get_long ()
        throws DecodingSyntaxException
    {
        // limitPos is 922337203685477580 and limitNeg is -922337203685477580; together with the
        // last digits 7 and -8 they bound the final step of the accumulation.
        long v = 0, limitPos = Long.MAX_VALUE / 10, limitNeg = Long.MIN_VALUE / 10;
        int sign = +1;
        boolean any = false;
        consumeWhite ();
        while (true) {
            char c;
            try {c = getByte ();}
            catch (DecodingEmptyException dExc) {
                if (!any) throw new DecodingSyntaxException (this, "bad long: no data");
                else break;
            }
            // A minus sign only sets the sign before the first digit; one after digits ends the
            // number and is stepped back for the next reader.
            if (c == '-') {
                if (!any) {sign = -1; continue;}
                else ungetByte ();
            }
            else {
                if ('0' <= c && c <= '9') {
                    long digit = c - '0';
                    any = true;
                    if (sign > 0) {
                        // v*10+digit fits when v is below the limit, or equals it with digit at
                        // most 7; at v = 922337203685477580 a digit of 8 overflows.
                        if ((v < limitPos) || (v <= limitPos && digit <= Long.MAX_VALUE % 10)) {
                            v = v * 10 + digit;
                            continue;
                        }
                        else {
                            throw new DecodingSyntaxException (this, "bad long: +overflow");
                        }
                    }
                    // Negative numbers build downward by adding negated digits, so
                    // -9223372036854775808 is reachable although its magnitude exceeds
                    // Long.MAX_VALUE.
                    digit = -digit;
                    if ((v > limitNeg) || (v >= limitNeg && digit >= Long.MIN_VALUE % 10)) {
                        v = v * 10 + digit;
                        continue;
                    }
                    else throw new DecodingSyntaxException (this, "bad long: -overflow");
                }
                else ungetByte ();
            }
            // Decode was finished or skipped.
            break;
        }
        // Reached without a digit, for example with text "-" or "x".
        if (any) return v;
        else throw new DecodingSyntaxException (this, "bad long: no digits");
    }

    private void getFieldSeparator ()
        throws DecodingSyntaxException
    {
        consumeWhite ();
        try {
            // A non-comma is stepped back so the error leaves the cursor on the offending
            // character.
            if (getByte () == ',') return;
            else {
                ungetByte ();
                throw new DecodingSyntaxException (this, "Didn't find ','");
            }
        }
        catch (DecodingEmptyException eExc) {
            // Premature End
            throw new DecodingSyntaxException (this);
        }
    }

    private void getFieldListStart ()
        throws DecodingSyntaxException
    {
        consumeWhite ();
        try {
            if (getByte () == '{') return;
            else ungetByte ();
        }
        catch (DecodingEmptyException eExc) {
        }
        throw new DecodingSyntaxException (this, "Didn't find '{'");
    }

    private void getFieldListFinish ()
        throws DecodingSyntaxException
    {
        consumeWhite ();
        try {
            if (getByte () != '}') {
                ungetByte ();
                throw new DecodingSyntaxException (this, "Didn't find '}'");
            }
            return;
        }
        catch (DecodingEmptyException eExc) {
            // Premature End
            throw new DecodingSyntaxException (this);
        }
    }

    /**
     * Reads a maximal run of letters, digits, '_' and '.', so a qualified class name such as
     * java.lang.String is one token. The stopping character is stepped back, and an empty run
     * throws.
     */
    private String getName ()
        throws DecodingSyntaxException
    {
        char c;
        StringBuffer read = new StringBuffer (200);
        consumeWhite ();
        while (true) {
            try {
                c = getByte ();
            }
            catch (DecodingEmptyException eExc) {
                break;
            }
            // Pretty liberal
            if (!('a' <= c && c <= 'z' || '0' <= c && c <= '9' || 'A' <= c && c <= 'Z' ||
                        c == '_' || c == '.')) {
                ungetByte ();
                break;
            }
            else read.append (c);
        }
        if (read.length () == 0) {
            // Premature End
            throw new DecodingSyntaxException (this);
        }
        else return read.toString ();
    }

    private BaseDataClass get_BaseDataClass (Class instanceType)
        throws DecodingSyntaxException
    {
        BaseDataClass instance;
        // Needs an accessible no-argument constructor; a failure to instantiate, or a type that is
        // not a BaseDataClass, becomes a syntax error before any fields are read.
        try {instance = (BaseDataClass)instanceType.newInstance ();}
        catch (InstantiationException iExc) {
            throw new DecodingSyntaxException (this, "Can't instantiate " + instanceType + ": " + iExc.toString ());
        }
        catch (ClassCastException cExc) {
            throw new DecodingSyntaxException (this, "Can't cast " + instanceType + " to Object: " + cExc.toString ());
        }
        catch (IllegalAccessException aExc) {
            throw new DecodingSyntaxException (this, "Illegal access to " + instanceType + ": " + aExc.toString ());
        }
        return decode (instance);
    }

    private Object get_Object (Class instanceType)
        throws DecodingSyntaxException
    {
        // "null" stands for null in any type, a BaseDataClass too.
        consumeWhite ();
        if (peekNull ()) return null;
        try {
            // Tested before the name checks, so any BaseDataClass subclass decodes as a field
            // list.
            if (Class.forName ("com.bravoria.rosert.BaseDataClass").isAssignableFrom (instanceType)) {
                return get_BaseDataClass (instanceType);
            }
        }
        catch (ClassNotFoundException fExc) {
        }
        String typeName = instanceType.getName ();
        // Only these wrapper types are supported; any other, such as java.lang.Double, ends in a
        // syntax error.
        if (typeName.equals ("java.lang.String")) return get_String ();
        else if (typeName.equals ("java.lang.Byte")) return new Byte (get_byte ());
        else if (typeName.equals ("java.lang.Character")) return new Character (get_char ());
        else if (typeName.equals ("java.lang.Integer")) return new Integer (get_int ());
        else if (typeName.equals ("java.lang.Long")) return new Long (get_long ());
        else if (typeName.equals ("java.lang.Short")) return new Short (get_short ());
        else if (typeName.equals ("java.lang.Boolean")) return new Boolean (get_boolean ());
        else throw new DecodingSyntaxException (this, "Can't decode this Object");
    }

    private boolean peekNull ()
    {
        consumeWhite ();
        String match = "null";
        int end = nextRead + match.length ();
        // Matches when "null" is the remaining text of the buffer or is followed by ',' or '}', as
        // in a field list; the word is then consumed.
        if (end < buffer.length () && ",}".indexOf (buffer.charAt (end)) < 0) return false;
        try {
            for (int i = 0; i < match.length (); ++ i) {
                // Fewer than four remaining characters make charAt throw, and the method returns
                // false with the cursor left after the skipped spaces; "nullx" fails the check
                // above because 'x' is neither ',' nor '}'.
                if (match.charAt (i) != buffer.charAt (nextRead + i)) return false;
            }
        }
        catch (StringIndexOutOfBoundsException oExc) {
            return false;
        }
        nextRead = end;
        return true;
    }

    private void getFields (BaseDataClass child)
    {
        // A fresh Lister in field-list mode starts with subsequent false, so the first field needs
        // no leading comma.
        child.rtEnumerateAttributes (new Lister (), null);
    }

    private BaseDataClass decode (BaseDataClass decoding)
        throws DecodingSyntaxException
    {
        // The order is fixed: '{', then the fields in the order rtEnumerateAttributes asks for
        // them, then '}'; e.g. "{a 1, b true}".
        getFieldListStart ();
        getFields (decoding);
        getFieldListFinish ();
        return decoding;
    }
}
