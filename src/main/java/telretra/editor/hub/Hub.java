package telretra.editor.hub;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import telretra.compat.canvas.KeyInput;

/**
 * One Hub: the ordered tabs, what opening one does, and which keys either open the Hub or jump a tab.
 */
public record Hub(List<HubTab> tabs,
                  Consumer<HubTab> open,
                  Predicate<KeyInput> openKey,
                  Function<KeyInput, Optional<HubTab>> tabKey) {
    public Hub {
        // Copies into an unmodifiable list, so later changes to the caller's list never reach this
        // Hub; null tabs throw.
        tabs = List.copyOf(tabs);
    }
}
