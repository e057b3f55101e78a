package telretra.compat.codec;

/** Entry point for the codec helpers. */
public final class Codecs extends PortableCodecs {

    
    /**
     * Private, so the inherited helpers are only used statically through this class.
     */
    private Codecs() {
        super();
    }
}
