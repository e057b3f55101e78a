/*
 * Carries out the editor's actions for the terminal at one block position. Saves, compiles, run
 * and debug controls, hints, input, file operations, backups and the editor's open state each
 * become one Payloads record sent through ClientNet.send, with no local state change. The codex,
 * sheet and skill-tree openers instead work on the client: once they have something to show, they
 * close an open EditorScreen and set a new screen.
 */
package telretra.editor.client;

import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

import telretra.common.content.BuiltinContent;
import telretra.common.debug.DebugOp;
import telretra.common.net.Payloads;
import telretra.compat.mc.Mc;
import telretra.content.progression.CodexLinks;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.model.FileOp;
import telretra.editor.net.ClientNet;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;

/** {@link EditorActions} over the packets: the screen's mutations become
 *  serverbound packets, sent directly. Only the codex openers leave the
 *  packet path — they are local UI, replacing the editor with the codex. */
public final class PacketActions implements EditorActions {
    /**
     * Every packet that names a terminal uses this position; TerminalInput and EditorState are
     * sent without it.
     */
    private final BlockPos pos;

    PacketActions(BlockPos pos) { this.pos = pos; }

    /**
     * The editor is closed before the new screen is set; an entry screen's close callback clears
     * the screen rather than returning to the editor.
     */
    @Override public void openCodex(String code) {
        Minecraft mc = Minecraft.m_91087_();
        closeEditor(mc);
        /* Open the symbol's entry if it has one, else the codex index. */
        Mc.setScreen(mc, CodexLinks.entryFor(code, TelretraClient.render(mc))
                .map(id -> (Screen) TelretraClient.codex(mc, id, () -> Mc.setScreen(mc, null)))
                .orElseGet(() -> TelretraClient.codexIndex(mc)));
    }

    /**
     * When docKey yields no sheet key the Optional is empty and nothing happens, so the editor
     * stays open.
     */
    @Override public void openCodexSheet(String docKey) {
        Minecraft mc = Minecraft.m_91087_();
        /* A sheet key opens the built-in pack's sheet in the player's locale;
           without one, an empty page titled by the key's last segment. */
        CodexModel.sheetKeyOf(docKey).ifPresent(key -> {
            CodexModel page = BuiltinContent.pack()
                    .flatMap(p -> CodexModel.sheet(key, p.texts("telretra"), TelretraClient.locale(mc)))
                    .orElseGet(() -> CodexModel.empty(CodexModel.lastSegment(key.value()), TelretraClient.locale(mc)));
            closeEditor(mc);
            Mc.setScreen(mc, new CodexScreen(page, () -> Mc.setScreen(mc, null),
                    TelretraClient.follow(mc), Util.m_183991_()));
        });
    }

    private static void closeEditor(Minecraft mc) {
        // Only an EditorScreen gets m_7379_(); with any other screen or none, nothing is called.
        if (Mc.screen(mc) instanceof EditorScreen editor) editor.m_7379_();
    }

    /**
     * Always present, since this implementation is bound to one terminal.
     */
    @Override public Optional<BlockPos> terminal() { return Optional.of(pos); }

    @Override public void openSkillTree() {
        Minecraft mc = Minecraft.m_91087_();
        closeEditor(mc);
        Mc.setScreen(mc, TelretraClient.skillTree(mc));
    }

    @Override public void save(String file, String source) {
        ClientNet.send(new Payloads.SaveFile(pos, file, source));
    }

    /**
     * Compile and run send the same CompileRequest; only the final flag differs, false here and
     * true in run.
     */
    @Override public void compile(String file, String source) {
        ClientNet.send(new Payloads.CompileRequest(pos, file, source, false));
    }

    @Override public void run(String file, String source) {
        ClientNet.send(new Payloads.CompileRequest(pos, file, source, true));
    }

    @Override public void stop() { control(Payloads.RunControl.Command.STOP); }
    @Override public void pause() { control(Payloads.RunControl.Command.PAUSE); }
    /**
     * Resume sends the RUN command; no separate resume command is used.
     */
    @Override public void resume() { control(Payloads.RunControl.Command.RUN); }
    @Override public void step() { control(Payloads.RunControl.Command.STEP); }
    @Override public void reset() { control(Payloads.RunControl.Command.RESET); }

    /**
     * All five run controls share this path, differing only in the command.
     */
    private void control(Payloads.RunControl.Command command) {
        ClientNet.send(new Payloads.RunControl(pos, command));
    }

    @Override public void input(String line) {
        ClientNet.send(new Payloads.TerminalInput(line));
    }

    @Override public void revealHint() {
        ClientNet.send(new Payloads.RevealHint(pos));
    }

    @Override public void debug(DebugOp op, String file, int line) {
        ClientNet.send(new Payloads.DebugControl(pos, op, file, line));
    }

    @Override public void fileOperation(FileOp op, String path, String param) {
        // The editor's FileOp maps one to one onto the wire enum; because the switch expression
        // has no default, a new FileOp constant won't compile until it is mapped here.
        Payloads.FileOperation.Op wire = switch (op) {
            case CREATE -> Payloads.FileOperation.Op.CREATE;
            case RENAME -> Payloads.FileOperation.Op.RENAME;
            case DELETE -> Payloads.FileOperation.Op.DELETE;
        };
        ClientNet.send(new Payloads.FileOperation(pos, wire, path, param));
    }

    @Override public void backupOnDisk(String file) {
        ClientNet.send(new Payloads.MirrorBackup(pos, file));
    }

    @Override public void editorOpen(boolean open) {
        ClientNet.send(new Payloads.EditorState(open));
    }
}
