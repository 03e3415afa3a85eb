/*
 * Builds a brace-delimited text form of a BaseDataClass object. encode writes "{", has the object
 * report its attributes to a Lister, and writes "}". Lister turns each reported attribute into a
 * name and value, puts commas between fields, and recurses into nested BaseDataClass values. Every
 * token goes through putCode, which appends to the shared buffer and spaces two adjacent tokens
 * only when both ask for spacing.
 */
package com.bravoria.rosert;

public class AsciiEncoding {

  /**
   * With a null variable, every attribute is written as "name value". Otherwise only the attribute
   * with that name is written, as its type name and value.
   */
  public class Lister implements AttributeList {
      private String  variable;
      /**
       * Set after the first field, so a comma goes before every field but the first.
       */
      private boolean subsequent;
      public Lister(String variable) {
          this.variable = variable;
      }

      /**
       * Returns whether the caller should go on to write the value.
       */
      private boolean put(String name, String type) {
          if(variable != null) {
              if(! variable.equals(name)) {
                  return false;
              }
              putName(type);
          }
          else {
              if(subsequent) {
                  putFieldSeparator();
              }
              subsequent = true;
              putName(name);
          }
          return true;
      }
      public boolean add(String name, boolean value) {
          if(put(name, "boolean")) {
              putCode(String.valueOf(value), true);
          }
          return value;
      }
      public Object  add(String name, Object value) {
          if(value == null) {
              // A null value has no class, so an empty type name is written. In a field list
              // "null" is spaced from the name like any other value: "{a null,b 2}".
              if(put(name, "")) {
                  putCode("null", variable == null);
              }
          }
          else {
              if(put(name, value.getClass().getName())) {
                  // encode opens with an unspaced "{", so a nested object follows its name
                  // directly: p holding x=1 gives "{p{x 1}}".
                  if(value instanceof BaseDataClass) {
                      encode((BaseDataClass) value);
                  }
                  else if(value instanceof String) {
                      // Quote and backslash are escaped with a backslash, as in a char.
                      putCode("\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"", true);
                  }
                  else {
                      putCode(String.valueOf(value), true);
                  }
              }
          }
          return value;
      }
      public short   add(String name, short value) {
          if(put(name, "short")) {
              putLong(value);
          }
          return value;
      }
      public long    add(String name, long value) {
          if(put(name, "long")) {
              putLong(value);
          }
          return value;
      }
      public int     add(String name, int value) {
          if(put(name, "int")) {
              putLong(value);
          }
          return value;
      }
      public char    add(String name, char value) {
          if(put(name, "char")) {
              StringBuffer sb = new StringBuffer(4);
              sb.append('\'');
              // A zero char is written as '\0', and the zero value is returned unchanged; quote and
              // backslash are escaped with a backslash.
              if(value == 0) {
                  sb.append('\\');
              }
              else if(value == '\'' || value == '\\') {
                  sb.append('\\');
              }
              sb.append(value == 0 ? '0' : value);
              sb.append('\'');
              // Written unspaced, so no space comes before the quote: a=1, b='x' gives "{a
              // 1,b'x'}".
              putCode(sb.toString(), false);
          }
          return value;
      }
      public byte    add(String name, byte value) {
          if(put(name, "byte")) {
              putLong(value);
          }
          return value;
      }
  }

    /**
     * Accumulates all output. Each encode call appends to it, and nothing clears it.
     */
    private final StringBuffer buffer = new StringBuffer(200);
    /**
     * Whether the last token asked for spacing. A space is written only between two spaced tokens.
     */
    private boolean spacingBefore;

    public AsciiEncoding(BaseDataClass bdc) {
        encode(bdc);
    }

    /**
     * Returns this, so calls can be chained. A second call appends another braced list after the
     * first.
     */
    public AsciiEncoding encode(BaseDataClass bdc) {
        putFieldListStart();
        putFields(bdc);
        putFieldListFinish();
        return this;
    }

    public String toString() {
        return buffer.toString();
    }

    private void putCode(String text, boolean spacing) {
        if(spacingBefore  &&  spacing) {
            buffer.append(" ");
        }
        buffer.append(text);
        spacingBefore = spacing;
    }

    private void putFieldListFinish() {
        putCode("}", false);
    }

    private void putFieldListStart() {
        putCode("{", false);
    }

    private void putFieldSeparator() {
        putCode(",", false);
    }

    private void putFields(BaseDataClass bdc) {
        // No ExtendedAttributeList is passed, so only AttributeList callbacks write output.
        bdc.rtEnumerateAttributes(new Lister(null), null);
    }

    /**
     * short, int and byte values widen to long and print as plain decimal.
     */
    private void putLong(long value) {
        putCode(Long.toString(value), true);
    }

    private void putName(String name) {
        putCode(name, true);
    }

    public AsciiEncoding() {
    }
}
