package telretra.content.model;

import java.util.List;

import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.i18n.MessageKey;

/**
 * An automaton model a pack defines: its hardware, inventory and API.
 *
 * @param display the key of its name, always {@link #displayKeyOf(ContentId)}
 * @param inventorySlots how many stacks it carries
 * @param functions the API functions it offers
 * @param visualStates the looks it can take
 */
public record AutomatonDefinition(int schemaVersion, ContentId id, MessageKey display,
        AutomatonModel.Hardware hardware, int inventorySlots, List<String> functions, List<String> visualStates) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    public AutomatonDefinition {
        functions = List.copyOf(functions);
        visualStates = List.copyOf(visualStates);
        if (inventorySlots < 0)
            throw new IllegalArgumentException("inventory_slots must not be negative");
    }

    /** The scheduling model of this automaton. */
    public AutomatonModel model() {
        return new AutomatonModel(id, hardware);
    }

    /**
     * The name key of an automaton, the one its entity is named by:
     * {@code entity.<ns>.<path>}, with {@code /} as {@code .}.
     */
    public static String displayKeyOf(ContentId id) {
        return "entity." + id.namespace() + "." + id.path().replace('/', '.');
    }
}
