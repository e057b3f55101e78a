package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;

import telretra.content.compile.ProgramCompilation;

/**
 * Projects one {@link ProgramCompilation.Report} onto one file: the spans whose path is
 * {@code path}, plus every entry without a path.
 */
public final class Markers {
    private Markers() {
    }

    public static List<Marker> of(ProgramCompilation.Report report, String path) {
        List<Marker> markers = new ArrayList<>();
        for (ProgramCompilation.Entry entry : report.entries()) {
            // An empty path means the entry belongs to no file, so it appears in every file's
            // markers.
            if (!entry.path().isEmpty() && !entry.path().equals(path)) continue;
            markers.add(new Marker(entry.line(), entry.column(), entry.length(), entry.code(),
                    entry.error(), entry.rendered()));
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(markers);
    }
}
