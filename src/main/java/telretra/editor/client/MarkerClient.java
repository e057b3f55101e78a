package telretra.editor.client;

/** An inert registration hook: it registers no renderers. */
public final class MarkerClient {
    private MarkerClient() {}
    /**
     * The sink is never called.
     */
    public static void register(RendererSink sink) {}
}
