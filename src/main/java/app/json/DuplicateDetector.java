package app.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;

import java.util.HashSet;

/**
 * Helper class used for checking duplicate property names within
 * a single JSON Object.
 */
public class DuplicateDetector
{
    protected final Object source;
    
    /**
     * The first two distinct names seen, kept in fields so that no set
     * is needed for objects with only a few properties.
     */
    protected String firstName, secondName;

    /**
     * All names seen so far; created once more than two distinct names
     * have been encountered.
     */
    protected HashSet<String> seenNames;

    private DuplicateDetector(Object ref) {
        source = ref;
    }

    public static DuplicateDetector forGenerator(JsonGenerator g) { return new DuplicateDetector(g); }
    public static DuplicateDetector forParser(JsonParser p) { return new DuplicateDetector(p); }

    /**
     * Shares the same source but starts with empty state, for checking a nested object separately.
     */
    public DuplicateDetector child() { return new DuplicateDetector(source); }

    public JsonLocation getLocation() {
        // only a parser source can report a location
        if (source instanceof JsonParser) {
            return ((JsonParser)source).getCurrentLocation();
        }
        return null;
    }
    
    /**
     * name must not be null. A null first name is stored as if nothing had been seen, and any
     * later null throws.
     */
    public boolean isDuplicate(String name)
    {
        if (firstName == null) { // just now processing first property
            firstName = name;
            return false;
        }
        if (name.equals(firstName)) {
            return true;
        }
        if (secondName == null) {
            secondName = name;
            return false;
        }
        if (name.equals(secondName)) {
            return true;
        }
        // more than two names: switch to a set holding everything seen so far
        if (seenNames == null) {
            // Seeded with the first two names so that every later name is compared against all
            // names seen so far.
            seenNames = new HashSet<String>(16);
            seenNames.add(firstName);
            seenNames.add(secondName);
        }
        // add returns false for a name already present, which marks it as a duplicate.
        return !seenNames.add(name);
    }
    
    /**
     * Method to call for resetting detector state
     */
    public void reset() {
        firstName = null;
        secondName = null;
        seenNames = null;
    }
}
