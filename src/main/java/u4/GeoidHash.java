package u4;

/** The hash of one geoid band file, as listed in m6.GeoidIndex. */
public final class GeoidHash {

    public final String hash;

    public GeoidHash(String hash) {
        this.hash = hash;
    }
}
