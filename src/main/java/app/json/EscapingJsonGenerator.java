/*
 * Holds the escaping configuration shared by JSON generators: a table of escape codes for ASCII
 * characters, the highest character left unescaped, optional custom CharacterEscapes and the
 * root-value separator. The setters update these fields and return this so calls can be chained.
 * writeStringField is built from writeFieldName followed by writeString, which subclasses supply.
 */
package app.json;

import com.fasterxml.jackson.core.base.GeneratorBase;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharTypes;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.IOException;

/**
 * Intermediate base class shared by JSON-backed generators.
 *
 */
public abstract class EscapingJsonGenerator extends GeneratorBase
{
	/**
	 * The default table comes from Jackson's 7-bit output escapes and is shared by every instance.
	 */
	protected final static int[] ESCAPE_CODES = CharTypes.get7BitOutputEscapes();

    /*
    /**********************************************************
    /* Configuration
    /**********************************************************
     */

    /**
     * Low-level I/O context.
     */
    protected final IOContext ioContext;

    /*
    /**********************************************************
    /* Output state, low-level
    /**********************************************************
     */
    
    /**
     * Administrative; definition of root-level separator to use.
     * Defaults to {@link DefaultPrettyPrinter#DEFAULT_ROOT_VALUE_SEPARATOR}.
     */
    protected SerializableString rootValueSeparator = DefaultPrettyPrinter.DEFAULT_ROOT_VALUE_SEPARATOR;

    /*
    /**********************************************************
    /* Output state, current
    /**********************************************************
     */
    
    protected int[] escapeCodes = ESCAPE_CODES;
    
    /**
     * Stays 0 unless ESCAPE_NON_ASCII is enabled at construction or a value is set.
     */
    protected int maximumNonEscapedChar;
    
    /**
     * Null means the default ESCAPE_CODES table is in use.
     */
    protected CharacterEscapes characterEscapes;

    /*
    /**********************************************************
    /* Construction
    /**********************************************************
     */

    public EscapingJsonGenerator(IOContext ctxt, int features, ObjectCodec codec)
    {
        super(features, codec);
        ioContext = ctxt;

        // The feature is checked once, after super has stored the flags. When it is enabled, the
        // limit becomes 127.
        if (isEnabled(JsonGenerator.Feature.ESCAPE_NON_ASCII)) {
            setHighestNonEscapedChar(127);
        }
    }

    @Override
    public JsonGenerator setHighestNonEscapedChar(int charCode) {
        // Negative codes are clamped, so -5 is stored as 0.
        maximumNonEscapedChar = (charCode < 0) ? 0 : charCode;
        return this;
    }

    @Override
    public JsonGenerator setRootValueSeparator(SerializableString sep) {
        rootValueSeparator = sep;
        return this;
    }

    @Override
    public final void writeStringField(String fieldName, String value) throws IOException {
        writeFieldName(fieldName);
        writeString(value);
    }
    
    @Override
    public JsonGenerator setCharacterEscapes(CharacterEscapes esc) {
        characterEscapes = esc;
        // Null restores the default table. Otherwise the ASCII table of the given escapes replaces
        // it.
        if (esc == null) {
            escapeCodes = ESCAPE_CODES;        	
        } else {
            escapeCodes = esc.getEscapeCodesForAscii(); 
        }
        return this;
    }

}
