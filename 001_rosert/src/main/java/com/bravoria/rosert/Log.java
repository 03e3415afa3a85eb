package com.bravoria.rosert;

/**
 * Artifacts used for enabling logging through Tiny-RT. 
 */
 
final public class Log
{
    /**
     * Not instantiable; Log only groups the port classes.
     */
    private Log() { }

    /**
     * Base class for protocol-role implementation, case behavior .
     */
    public static final class Base extends ProtocolRole
    {
        /**
         * Class Descriptor for port Log.
         */
        static public final class Descriptor extends ProtocolRole.Descriptor
        { }

        /**
         * One descriptor instance is shared by every Log port.
         */
        public static final Descriptor  rtDescriptor = new Descriptor();

        /* Basic constructor.
             @param owner the enclosing capsule.
             @param cardinality the port cardinality.
             @param flags the port id and property flags.
         */
        public Base( Capsule owner, int cardinality, int flags )
        {
            super( owner, cardinality, flags );
        }

        /** Closes this port. */
        public void close()
        {
            // Closing only stops output; open() turns it back on.
            _isOpen = false;
        }

        /** Does nothing. */
        public void commit()
        {
        }

        /**
         * prints a newline.
         */
        public void cr()
        {
            if ( _isOpen )
                show0( "\n" );
        }

        /**
         * Prints a newline followed by one tab.
         */
        public void crtab()
        {
            crtab( 1 );
        }

        /**
         * Prints a newline followed by cnt tabs.
         */
        public void crtab( int cnt )
        {
            if ( _isOpen )
            {
                cr();
                // Prints exactly cnt tabs, so cnt 3 prints three and a cnt of 0 or less prints
                // none.
                for ( --cnt; cnt >= 0; --cnt )
                    tab();
            }
        }

        /**
         * Print aArg to current stream where
         *  the boolean's value is either true or false.
         *  @see #show for a detailed description
         */
        public void log( boolean aArg )
        {
            // Each log call is show followed by a newline; both are skipped while the port is
            // closed.
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         *  the byte's value is converted to a integer value .
         *  @see #show for a detailed description
         */
        public void log( byte aArg )
        {
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         *  the char's value is the default unicode.
         *  @see #show for a detailed description
         */
        public void log( char aArg )
        {
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         * the int's value is the integer value.
         *  @see #show for a detailed description
         */
        public void log( int aArg )
        {
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         * the long's value is the long value.
         * @see #show for a detailed description
         */
        public void log( long aArg )
        {
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         * the short's value is the short value.
         * @see #show for a detailed description
         */
        public void log( short aArg )
        {
            show( aArg );
            cr();
        }

        /**
         * Print aArg to current stream where
         * the Object's value is the String value returned by
         * <code> java.lang.String.valueOf(aArg)</code>.
         * @see #show for a detailed description
         */
        public void log( Object aArg )
        {
            show( aArg );
            cr();
        }

        /** Opens this port. */
        public void open()
        {
            _isOpen = true;
        }

              /* Defined in base class.*/
        public ProtocolRole.Descriptor rtGetDescriptor()
        {
            return rtDescriptor;
        }

        /**
         * Print aArg to current stream.
         * The representation follow these rules:
         * 1. boolean: the boolean's value is either true or false.
         * 2. byte: the byte's value is converted to a integer value.
         * 3. char: the char's value is the default unicode.
         * 4. int: the int's value is the integer value.
         * 5. long: the long's value is the long value.
         * 6  short: the short's value is the short value.
         * 7. Object: the Object's value is the String value returned by
         * <code> java.lang.String.valueOf(aArg)</code>.
         *
         * @param aArg the value to append to the current stream.
         */
        public void show( boolean aArg )
        {
            if ( _isOpen )
                show0( String.valueOf( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the byte's value is converted to a integer value .
         * @see #show for a detailed description
         */
        public void show( byte aArg )
        {
            // Bytes print as signed decimal numbers, so (byte)0xFF prints "-1".
            if ( _isOpen )
                show0( Integer.toString( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the char's value is the default unicode.
         * @see #show for a detailed description
         */
        public void show( char aArg )
        {
            if ( _isOpen )
                show0( String.valueOf( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the int's value is the integer value.
         * @see #show for a detailed description
         */
        public void show( int aArg )
        {
            if ( _isOpen )
                show0( Integer.toString( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the long's value is the long value.
         * @see #show for a detailed description
         */
        public void show( long aArg )
        {
            if ( _isOpen )
                show0( Long.toString( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the short's value is the short value.
         * @see #show for a detailed description
         */
        public void show( short aArg )
        {
            if ( _isOpen )
                show0( Integer.toString( aArg ) );
        }

        /**
         * Print aArg to current stream where
         * the Object's value is the String value returned by
         * <code> java.lang.String.valueOf(aArg)</code>.
         * @see #show for a detailed description
         */
        public void show( Object aArg )
        {
            // String.valueOf turns a null argument into the text "null", not an exception.
            if ( _isOpen )
                show0( String.valueOf( aArg ) );
        }

        /**
         * prints a single space.
         */
        public void space()
        {
            if ( _isOpen )
                show0( " " );
        }

        /**
         * prints a tab.
         */
        public void tab()
        {
            if ( _isOpen )
                show0( "\t" );
        }

        /**
         * Passes the text to the application's event log.
         */
        private void show0( String obj )
        {
            // Needs an owner whose controller has an application; the text goes to that
            // application's event log.
            rtGetOwner().rtGetController().
                            getApplication().
                            eventLog( this, obj );
        }

        /**
         * Ports start open, so output works without calling open().
         */
        private boolean _isOpen = true;
    }

  }
