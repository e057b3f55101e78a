package telretra.editor.codex;

import java.util.ArrayList;
import java.util.List;

import telretra.editor.model.EditorModel;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.profile.LanguageProfile;

/**
 * The Libraries tab of the hub: the functions the held language lets the player call, each beside a ready call
 * snippet.
 *
 * <p>Two parts read off the {@link LibraryIndex}: the unlocked functions, each with its snippet, and the number still
 * locked behind the language, a count rather than their names.
 *
 * @param unlocked     the callable functions
 * @param lockedCount  how many more the held language does not unlock
 */
public record ApiTabModel(List<ApiTabModel.Entry> unlocked, int lockedCount) {

    /**
     * Copied so the tab cannot change after it is built, and List.copyOf rejects a null entry.
     */
    public ApiTabModel { unlocked = List.copyOf(unlocked); }

    /**
     * One callable function.
     *
     * @param name       the name a script calls
     * @param signature  the parameters it takes
     * @param docKey     where its documentation lives
     * @param snippet    the call to paste
     */
    public record Entry(String name, String signature, String docKey, String snippet) {
    }

    /**
     * Models the tab.
     *
     * @param profile  the held language
     * @param index    the catalogue of library functions
     * @return the tab's parts
     */
    public static ApiTabModel of(LanguageProfile profile, LibraryIndex index) {
        // Unlocked entries keep the order of index.functions(); locked ones are only counted, so
        // their names never reach the tab.
        List<Entry> unlocked = new ArrayList<>();
        int locked = 0;

        for (LibraryFunction function : index.functions()) {
            // Each function lands in exactly one part, so unlocked.size() plus lockedCount always
            // equals the catalogue's size.
            if (profile.allowsFunction(function.name()))
                unlocked.add(new Entry(function.name(), function.signature(), function.docKey(),
                        EditorModel.callSnippet(function.name(), function.signature(), true)));
            else
                locked++;
        }

        return new ApiTabModel(unlocked, locked);
    }

}
