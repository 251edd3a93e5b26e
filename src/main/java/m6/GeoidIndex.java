package m6;

import java.util.HashMap;
import java.util.Map;

import u4.GeoidHash;

/** Index of the geoid band files the backend offers ("geoid_<band>" to the file's hash); GeoidCache compares it with the hashes it stored. */
public final class GeoidIndex {

    private static final GeoidIndex INSTANCE = new GeoidIndex();

    private final Map<String, GeoidHash> hashes = new HashMap<>();

    public static GeoidIndex getInstance() {
        return INSTANCE;
    }

    public Map<String, GeoidHash> getHashes() {
        return hashes;
    }

    /** The hash of a band file, or null when the index does not list it. */
    public String getHash(String key) {
        GeoidHash hash = hashes.get(key);
        return hash == null ? null : hash.hash;
    }
}
